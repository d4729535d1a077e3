/*
 * Reacts to screen broadcasts for a single overlay session held by CallLookupSession. Screen off
 * cancels the pending overlay task, removes the overlay and dismisses the lock prompt. Screen on
 * or unlock schedules a fresh overlay task unless wake handling is suppressed. A receiver whose
 * session is no longer current ignores every broadcast.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives screen state changes tied to one overlay session. */
public final class ScreenStateReceiver extends BroadcastReceiver {
	public final CallLookupSession controller;
	public final long sessionId;
	public final Context context;
	public final boolean suppressWake;

	public ScreenStateReceiver(CallLookupSession controller, long sessionId, Context context, boolean suppressWake) {
		this.controller = controller;
		this.sessionId = sessionId;
		this.context = context;
		this.suppressWake = suppressWake;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A receiver left registered from an earlier session must not touch the current session's
		// overlay.
		if (sessionId != controller.sessionId) {
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			controller.cancelOverlayTask();
			controller.removeOverlay();
			controller.dismissLockPrompt();
			controller.refreshNotificationTimeout();
			CallLookupSession.logEvent(this.context, "overlay hidden: screen off");
			return;
		}
		// Screen off is handled above, before this check, so suppressWake blocks only the wake
		// path.
		if (suppressWake) {
			return;
		}
		if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
			CallLookupSession.logEvent(this.context, "wake event="
					+ (Intent.ACTION_USER_PRESENT.equals(action) ? "unlocked" : "screen_on"));
			controller.scheduleOverlayTask(sessionId);
		}
	}
}
