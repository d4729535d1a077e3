/*
 * Runs one dialog button action for the activity. run() switches on the action code and dismisses
 * the dialog in the first array slot. It then opens a settings screen, the excluded numbers, the
 * diagnostics screen or the self check, or posts a task to the controller's handler.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.DiagnosticsActivity;
import com.altenex.callguard.MainActivity;

/** Runs the dialog button action of MainActivity selected by {@code action}. */
public final class DialogActionTask implements Runnable {

  public final MainActivity activity;
  /**
   * Slot 0 is read only when run() executes, so a dialog assigned there after this task is built
   * is still the one dismissed.
   */
  public final AlertDialog[] dialogs;
  /**
   * Selects the branch in run(): 0 usage-access settings, 1 auto-start help, 2 controller task, 3
   * diagnostics, 4 battery-optimization settings. Any other value falls to the permission center.
   */
  public final int action;

  public DialogActionTask(MainActivity activity, AlertDialog[] dialogs, int action) {
    this.activity = activity;
    this.dialogs = dialogs;
    this.action = action;
  }

  @Override
  public void run() {
    switch (action) {
      case 0: {
        Dialog dialog = dialogs[0];
        if (dialog != null) {
          dialog.dismiss();
        }
        activity.startSafely(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
        break;
      }
      case 1: {
        Dialog dialog = dialogs[0];
        if (dialog != null) {
          dialog.dismiss();
        }
        activity.showExcludedNumbers();
        break;
      }
      case 2: {
        dialogs[0].dismiss();
        CallLookupSession controller =
            ((CallGuardApplication) activity.getApplicationContext()).state;
        Context context = activity.getApplicationContext().getApplicationContext();
        // Hands action 8 to an ActivityTask on the controller's static handler instead of running
        // it inline, and passes it the application context rather than the activity.
        CallLookupSession.mainHandler.post(new ActivityTask(controller, context, 8));
        break;
      }
      case 3: {
        Dialog dialog = dialogs[0];
        if (dialog != null) {
          dialog.dismiss();
        }
        activity.startActivity(new Intent(activity, DiagnosticsActivity.class));
        break;
      }
      case 4:
        dialogs[0].dismiss();
        activity.startSafely(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        break;
      default:
        dialogs[0].dismiss();
        activity.showSelfCheck();
        break;
    }
  }
}
