/*
 * Posts the result of a save or restore back on the main thread, picked by kind. Kinds 0 and 1
 * pass a message to a BackupResultHolder for export and restore. Any other kind finishes or
 * reopens an AppearanceActivity, depending on flag.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.CallGuardApplication;


public final class SaveResultNotifier implements Runnable {
    public final int kind;
    public final Object payload;
    /**
     * Whether the operation succeeded.
     */
    public final boolean flag;
    public SaveResultNotifier(Object payload, boolean flag, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
    }
    @Override
    public final void run() {
        String text;
        switch (kind) {
            case 0:
                ((BackupResultHolder)payload).deliverResult(flag ? "备份已导出" :"文件保存失败", null, false);
                break;
            case 1:
                text = flag ? "备份已恢复": ("恢复失败，请检查本机数据。");
                ((BackupResultHolder)payload).deliverResult(text, null, flag);
                break;
            default:
                AppearanceActivity activity = (AppearanceActivity)payload;
                // The result is ignored if the activity is already going away, so no toast or
                // state change reaches a dead screen.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    if (flag) {
                        CallGuardApplication app = (CallGuardApplication)activity.getApplicationContext();
                        // A running simulation session is ended before the screen closes on a
                        // successful save.
                        if (app.state.simulation) {
                            app.state.endSession();
                        }
                        Toast toast = Toast.makeText(activity, AppUtils.localize(activity.factory.context, "已保存"), Toast.LENGTH_SHORT);
                        toast.show();
                        // RESULT_OK tells the calling screen that the settings were saved.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        // On failure the screen stays open and the apply button is enabled and
                        // relabelled so the user can try again.
                        activity.dirty = false;
                        activity.applyButton.setEnabled(true);

                        activity.applyButton.setText(activity.localize("应用|適用|Apply"));
                        Toast toast = Toast.makeText(
                                activity,
                                activity.localize("未能完整保存，请检查存储空间并重试|保存できません。空き容量を確認して再試行してください|Could not save all changes. Check free space and retry."),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
        }
    }
}
