/*
 * Saves one subscription's new call state in the monitor's shared cache, then decides whether the
 * primary action, the fallback action or neither runs.
 */
package app.ui;

import android.telephony.TelephonyManager;

import java.util.Collection;
import java.util.HashMap;

// Applies one subscription's call state on the main thread and runs the monitor's actions.
public final class StateChangeTask implements Runnable
{
	public final CallMonitor owner;
	public final int key;
	public final int state;

	public StateChangeTask(CallMonitor owner, int key, int state)
	{
		this.owner = owner;
		this.key = key;
		this.state = state;
	}

	@Override
	public void run()
	{
		// Updates posted before the monitor was stopped are dropped.
		if (owner.released) return;
		CacheState snapshot = owner.tracker;
		HashMap cache = snapshot.subscriptionStates;
		// Read before the update, so a first ring can be told apart from a repeat.
		boolean wasActive = cache.containsValue(TelephonyManager.CALL_STATE_RINGING);
		// Only keys already in the cache and states from idle to off-hook (0..2) are accepted.
		if (!cache.containsKey(key) || state < 0 || state > TelephonyManager.CALL_STATE_OFFHOOK) return;
		cache.put(key, state);
		if (state == TelephonyManager.CALL_STATE_RINGING)
			snapshot.dirty = true;
		// Once a ring has been seen, the primary action runs when no slot is ringing or still -1;
		// for example, this happens when the ringing slot turns idle while the other is idle.
		if (snapshot.callbacksReliable && snapshot.dirty)
		{
			boolean ended = true;
			for (Integer value : (Collection<Integer>)cache.values())
				if (value == -1 || value == TelephonyManager.CALL_STATE_RINGING)
				{
					ended = false;
					break;
				}
			if (ended)
			{
				owner.primaryAction.run();
				return;
			}
		}
		// The fallback runs only when ringing first appears in any slot, not on later ringing
		// updates.
		if (!wasActive && cache.containsValue(TelephonyManager.CALL_STATE_RINGING))
			owner.fallbackAction.run();
	}
}
