/*
 * Runs on the main handler after a wake event and repeats up to three times for its session. If
 * canQueryCallState returns true, it ends the session. Otherwise it recomputes the overlay gate,
 * swaps the overlay when the gate differs from the shown mode, and for gate 2 may launch
 * LockPromptActivity once. CallLookupSession.overlayTask holds the live task, and replacing or
 * clearing it makes any pending run of this instance exit.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.altenex.callguard.LockPromptActivity;

/** Rechecks call state a few times after the screen wakes. */
public final class WakeCheckTask implements Runnable {
	public int attempts;
	public final CallLookupSession controller;
	public final long sessionId;

	public WakeCheckTask(CallLookupSession controller, long sessionId) {
		this.controller = controller;
		this.sessionId = sessionId;
	}

	@Override
	public void run() {
		// A newer task, a session change, simulation mode or dismissal makes this run a no-op that
		// does not reschedule.
		if (controller.overlayTask != this || controller.context == null
				|| sessionId != controller.sessionId
				|| controller.simulation || controller.dismissed) {
			return;
		}
		Context context = controller.context;
		if (controller.canQueryCallState(context)) {
			CallLookupSession.logEvent(context, "wake cancelled: no ongoing call");
			controller.endSession();
			return;
		}
		int gate = controller.computeOverlayGate(context);
		if (gate != 2) {
			controller.dismissLockPrompt();
		}
		// The overlay is rebuilt only when no lock prompt is held and the gate has changed;
		// otherwise the existing overlay stays.
		if (controller.lockPromptRef.get() == null && gate != controller.overlayMode) {
			controller.removeOverlay();
			CallLookupSession.logEvent(context, "wake overlay=" + controller.showOverlay(context, sessionId, gate)
					+ " mode=" + gate);
		}
		if (gate == 2) {
			boolean shortLockEnabled = AppUtils.getCompatibilityMode(context) > 0
					&& context.getSharedPreferences("routing", Context.MODE_PRIVATE)
							.getBoolean("short_lock", false);
			boolean activityRequested = controller.lockPromptReady;
			CallMonitor monitor = controller.phoneCallMonitor;
			boolean activeCall = monitor != null && monitor.isRingingOrActive();
			int currentGate = controller.computeOverlayGate(context);
			if (shortLockEnabled && !activityRequested && activeCall && currentGate == 2) {
				// lockPromptReady is set before the activity starts, so later attempts in this
				// session skip the launch even if it throws.
				controller.lockPromptReady = true;
				controller.lastEventTime = SystemClock.elapsedRealtime();
				try {
					context.startActivity(new Intent(context, LockPromptActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
									| Intent.FLAG_ACTIVITY_NO_ANIMATION)
							.putExtra("session", controller.sessionToken));
					CallLookupSession.logEvent(context, "lock activity requested");
				} catch (RuntimeException exception) {
					CallLookupSession.logEvent(context, "lock activity request failed: "
							+ exception.getClass().getSimpleName());
				}
			}
		}
		// attempts counts finished runs. After the first run it is 1 and the next run comes 180 ms
		// later; after the second it is 2 and the next comes 550 ms later; the third run stops and
		// clears overlayTask. The deadline check can end the sequence earlier.
		if (++attempts >= 3 || sessionId != controller.sessionId || controller.dismissed
				|| SystemClock.elapsedRealtime() >= controller.deadline) {
			controller.overlayTask = null;
			return;
		}
		CallLookupSession.mainHandler.postDelayed(this, attempts == 1 ? 180 : 550);
	}
}
