/*
 * Handles dialog button and list clicks by `kind`, with `arg` carrying that branch's data. Kinds 2
 * and the default branch take an int array and store the entry at `which`, the tapped item's
 * position. Kind 1 hands a JSON backup to a background task, and kind 3 shares exported
 * diagnostics text through a chooser. Each branch casts `target` to one specific activity
 * subclass.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.altenex.callguard.AboutActivity;
import com.altenex.callguard.BackupActivity;
import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.CompatibilityActivity;
import com.altenex.callguard.DiagnosticsActivity;
import com.altenex.callguard.MainActivity;

import org.json.JSONObject;

public final class ClickAction implements DialogInterface.OnClickListener {
  public final int kind;
  public final BaseSecureActivity target;
  public final Object arg;

  public ClickAction(BaseSecureActivity target, Object arg, int kind) {
    this.kind = kind;
    this.target = target;
    this.arg = arg;
  }

  @Override public final void onClick(DialogInterface dialog, int which) {
    BaseSecureActivity activity = target;
    switch (kind) {
      case 0:
        AboutActivity about = (AboutActivity) activity;
        String text = (String) arg;
        about.copyText("CallGuard Lite", text);
        break;
      case 1:
        BackupResultHolder state = ((BackupActivity) activity).state;
        // `dataTaken` makes repeated taps start only one background job. The flag is set and
        // `result` is cleared before `updateUi`, so the screen already shows the new state.
        if (!state.dataTaken) {
          Context appContext = activity.getApplicationContext();
          JSONObject json = (JSONObject) arg;
          state.result = null;
          state.dataTaken = true;
          ((CallGuardApplication) ((BackupActivity) activity).getApplicationContext()).state.endSession();
          ((BackupActivity) activity).updateUi();
          // BackgroundTask kind 1 gets the application context and the holder, not the activity,
          // so it does not depend on this screen staying alive.
          BackupActivity.BACKGROUND_EXECUTOR.execute(
              new BackgroundTask(appContext, json, state, 1));
        }
        break;
      case 2:
        CompatibilityActivity compatibility = (CompatibilityActivity) activity;
        int[] values = (int[]) arg;
        compatibility.getSharedPreferences("routing", Context.MODE_PRIVATE)
            .edit().putInt("lock_duration", values[which]).apply();
        dialog.dismiss();
        CallLookupSession session = ((CallGuardApplication) ((CompatibilityActivity) activity).getApplicationContext()).state;
        // A lookup session is ended only if one is active (non-null context) before the page is
        // rebuilt with the new duration.
        if (session.context != null) session.endSession();
        ((CompatibilityActivity) activity).buildPage();
        break;
      case 3:
        String exported = (String) arg;
        DiagnosticsActivity page = (DiagnosticsActivity) activity;
        try {
          activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
              .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "CallGuard Lite 1.1.0")
              .putExtra(Intent.EXTRA_TEXT, exported), null));
        } catch (RuntimeException unused) {
          Toast.makeText(page, page.pickLocalized(
              "无法分享，请复制日志", "ログをコピーしてください", "Cannot share. Copy the log instead."), Toast.LENGTH_LONG).show();
        }
        break;
      default:
        MainActivity main = (MainActivity) activity;
        int[] days = (int[]) arg;
        // `apply()` updates the in-memory preferences at once, so `getRecentHistory` and `refreshSummaries`
        // see the new day count even before it reaches disk.
        main.prefs().edit().putInt("retention_days", days[which]).apply();
        AppUtils.getRecentHistory(main);
        dialog.dismiss();
        main.refreshSummaries();
        Toast.makeText(main, AppUtils.localize(main, "已保存"), Toast.LENGTH_SHORT).show();
        break;
    }
  }
}
