/*
 * Shared result slot for backup work that can outlive the activity. deliverResult stores the
 * message, the parsed JSON and the failure flag, and clears dataTaken. It asks the BackupActivity
 * to redraw only if that activity is still referenced, resumed, and neither finishing nor
 * destroyed.
 */
package app.ui;

import com.altenex.callguard.BackupActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class BackupResultHolder {
    /**
     * A weak reference does not keep a destroyed activity in memory. Once the activity is
     * collected, get() returns null and the redraw is skipped.
     */
    public WeakReference activityRef;
    public byte[] data;
    public boolean dataTaken;
    public boolean failed;
    public String message;
    public JSONObject result;

    public final void deliverResult(String message, JSONObject result, boolean failed) {
        this.dataTaken = false;
        this.message = message;
        this.result = result;
        this.failed = failed;
        BackupActivity backupActivity = (BackupActivity) this.activityRef.get();
        if (backupActivity != null && backupActivity.resumed && !backupActivity.isFinishing() && !backupActivity.isDestroyed()) {
            backupActivity.updateUi();
        }
    }
}
