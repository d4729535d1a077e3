/*
 * Reacts to the result of a keyguard dismiss request. On success it runs the first lookup for the
 * stored number. On cancel or error it closes NotificationLookupActivity, and on error it also
 * shows a toast first.
 */
package app.ui;

import android.app.KeyguardManager;
import android.widget.Toast;

import com.altenex.callguard.NotificationLookupActivity;

// 锁屏解锁回调
public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {

    public final NotificationLookupActivity activity;
    public final String number;
    public final String displayName;

    public KeyguardDismissHandler(NotificationLookupActivity activity, String number, String displayName) {
        this.activity = activity;
        this.number = number;
        this.displayName = displayName;
    }

    @Override
    public void onDismissSucceeded() {
        // 解锁后执行查询
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Turns off show-when-locked now that the device is unlocked, then starts the lookup
            // with attempt 0.
            activity.setShowWhenLocked(false);
            activity.attemptLookup(0, number, displayName);
        }
    }

    @Override
    public void onDismissCancelled() {
        activity.finish();
    }

    @Override
    public void onDismissError() {
        // Shows a localized hint to run the lookup after unlocking, then closes the activity the
        // same way a cancel does.
        Toast.makeText(activity, AppUtils.localize(activity, "解锁后查询"), Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
