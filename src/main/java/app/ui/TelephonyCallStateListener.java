/*
 * Does the same job as the legacy listener on the newer API: each callback for its slot becomes a
 * StateChangeTask posted to the monitor's handler.
 */
package app.ui;

import android.telephony.TelephonyCallback;

// Call-state listener for one subscription slot on the TelephonyCallback API.
public final class TelephonyCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener
{
	public final CallMonitor owner;
	/**
	 * The slot key must already be in the monitor's cache, or the task drops the update.
	 */
	public final int slot;

	public TelephonyCallStateListener(CallMonitor owner, int slot)
	{
		this.owner = owner;
		this.slot = slot;
	}

	@Override
	public void onCallStateChanged(int state)
	{
		// State is applied on the monitor's main-looper handler.
		owner.handler.post(new StateChangeTask(owner, slot, state));
	}
}
