/*
 * Saves a switch to the boolean preference named key, then updates the app's running
 * CallLookupSession and refreshes the activity's status views.
 */
package app.ui;

import android.widget.CompoundButton;

import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.MainActivity;

// Stores a boolean setting and applies a switched-off feature to a running lookup session.
public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener
{
	public final MainActivity activity;
	public final String key;

	public SettingToggleListener(MainActivity activity, String key)
	{
		this.activity = activity;
		this.key = key;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// While syncingLeft is set, the change is ignored entirely: nothing is stored or
		// refreshed.
		if (activity.syncingLeft) return;
		activity.prefs().edit().putBoolean(key, checked).apply();
		// Turning off enabled ends the session; turning it on leaves the session as it is.
		if ("enabled".equals(key))
		{
			if (!checked) ((CallGuardApplication)activity.getApplicationContext()).state.endSession();
		}
		else if (!"history".equals(key))
		{
			CallLookupSession session = ((CallGuardApplication)activity.getApplicationContext()).state;
			// A simulated session is ended when any key other than enabled or history is toggled,
			// on or off.
			if (session.simulation) session.endSession();
			else if (session.context != null && !checked)
			{
				// Switching off any of these four marks the session dismissed and removes its
				// overlay, the pending overlay task and the lock prompt.
				if ("overlay_enabled".equals(key) || "overlay_label".equals(key)
						|| "ai_enabled".equals(key) || "lock_activity".equals(key))
				{
					session.dismissed = true;
					session.cancelOverlayTask();
					session.removeOverlay();
					session.dismissLockPrompt();
				}
				if ("notification_details".equals(key))
					session.refreshNotificationTimeout();
				// Turning AI off cancels its action and, when there is a notification, rebuilds it
				// with only the Google action.
				if ("ai_enabled".equals(key) && session.aiAction != null)
				{
					session.aiAction.cancel();
					session.aiAction = null;
					if (session.notificationBuilder != null && session.googleAction != null)
					{
						session.notificationBuilder.setActions(CallLookupSession.createAction("Google", session.googleAction));
						session.refreshNotificationTimeout();
					}
				}
			}
		}
		activity.refreshStatus();
		activity.refreshOverlayPreview();
		// Only the history key refreshes the recent-call view.
		if ("history".equals(key)) activity.refreshRecentCall();
	}
}
