/*
 * Sets the authentication-required flag on a notification action builder; the method exists from
 * API 31.
 */
package app.ui;

import android.app.Notification;

// Requires the device to be unlocked before the notification action runs.
public abstract class ActionAuthBuilders
{
	public static void requireAuthentication(Notification.Action.Builder builder)
	{
		builder.setAuthenticationRequired(true);
	}
}
