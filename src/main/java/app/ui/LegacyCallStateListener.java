/*
 * Passes each call-state change for its slot to the monitor by posting a StateChangeTask; the
 * phone number argument is ignored.
 */
package app.ui;

import android.telephony.PhoneStateListener;

// Call-state listener for one subscription slot on the older PhoneStateListener API.
public final class LegacyCallStateListener extends PhoneStateListener
{
	public final CallMonitor owner;
	/**
	 * This is the key in the monitor's cache; the task drops updates for slots not already in it.
	 */
	public final int slot;

	public LegacyCallStateListener(CallMonitor owner, int slot)
	{
		this.owner = owner;
		this.slot = slot;
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber)
	{
		// State is applied on the monitor's main-looper handler.
		owner.handler.post(new StateChangeTask(owner, slot, state));
	}
}
