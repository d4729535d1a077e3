/*
 * Runs storage work off the UI thread and reports back. The fields are untyped and cast per mode,
 * so the constructor arguments must match it. Mode 0 needs two editors and an AppearanceActivity,
 * mode 1 a JSONObject and an BackupResultHolder, mode 2 a key and a Runnable. Any other mode needs a
 * log string and a PendingResult.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.BackupActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    // Tagged union: mode 0 = commit two prefs editors then post the save result to the UI thread,
    // 1 = import a backup then post the result, 2 = clear a stored JSON array (and the timing/crash data for "logs"),
    // 3 = append a log entry then finish the BroadcastReceiver's PendingResult.
    public final int mode;
    public final Context context;
    public final Object first;
    public final Object second;

    public BackgroundTask(Context context, Object first, Object second, int mode) {
        this.mode = mode; this.context = context; this.first = first; this.second = second;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
        final SharedPreferences.Editor appearance=(SharedPreferences.Editor) this.first;final SharedPreferences.Editor routing=(SharedPreferences.Editor)this.second;final AppearanceActivity activity=(AppearanceActivity)this.context;boolean ok=false;
        // commit is synchronous, and routing is committed only if appearance succeeded. Any
        // RuntimeException counts as failure. The result returns through runOnUiThread with
        // SaveResultNotifier mode 2.
        try{ok=appearance.commit()&&routing.commit();}catch(RuntimeException ignored){}activity.runOnUiThread(new SaveResultNotifier(activity,ok,2));
        break;
        case 1:
        final JSONObject backup = (JSONObject) first;
        boolean imported = false;
        // Any exception from importBackup leaves imported false. The outcome is posted on
        // BackupActivity.MAIN_HANDLER in both cases.
        try {AppUtils.importBackup(context, backup); imported = true;} catch (Exception ignored) {}
        BackupActivity.MAIN_HANDLER.post(new SaveResultNotifier(second, imported, 1));
        break;
        case 2:
        final String arrayKey = (String) first;
        final Runnable done = (Runnable) second;
        // The array is replaced by an empty one under the AppUtils.class lock that history
        // deletion also takes. For "logs", the timing keys in "local" and all of "crash" are
        // cleared too. done is posted to the main handler after the lock is released.
        synchronized (AppUtils.class) { AppUtils.saveJsonArray(context, arrayKey, new JSONArray()); if ("logs".equals(arrayKey)) context.getSharedPreferences("local", Context.MODE_PRIVATE).edit().remove("real_ms").remove("google_ms").remove("samples_real_ms").remove("samples_google_ms").remove("samples_startup_ms").remove("startup_ms").remove("auto_result").apply(); if ("logs".equals(arrayKey)) context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().clear().apply(); } CallLookupSession.mainHandler.post(done);
        break;
        default:
        final String crash = (String) first;
        final BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) second;
        // finally ensures the PendingResult is finished even if appending throws, so the broadcast
        // is never left open.
        try { AppUtils.appendLog(context, crash); } finally { pending.finish(); }
        }
    }
}
