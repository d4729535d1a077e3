/*
 * Runs one backup screen action chosen by mode: 0 shows an export confirmation dialog, 1 opens the
 * file picker with request code 722, and any other value opens it with 723.
 */
package app.ui;

import com.altenex.callguard.BackupActivity;


public final class BackupRunnable implements Runnable {
    public final int mode;
    public final BackupActivity activity;
    public BackupRunnable(BackupActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                android.app.AlertDialog.Builder builder = DialogStyler.createDialogBuilder(activity);
                // Nothing is exported at this point; confirming hands control to
                // BackupClickListener with action 1, and cancelling just closes the dialog.
                builder.setTitle(AppUtils.localize(activity.ui.context, "确认导出")).setMessage(AppUtils.localize(activity.ui.context, "备份包含号码、时间、备注及设置，未加密。请选择可信的本地位置；文件提供方可能同步到云端。")).setNegativeButton(AppUtils.localize(activity.ui.context, "取消"), null).setPositiveButton(AppUtils.localize(activity.ui.context, "导出备份"), new BackupClickListener(activity, 1)).show();
                break;
            }
            case 1: {
                activity.launchFilePicker(722);
                break;
            }
            default: {
                // Every mode other than 0 and 1 ends up here.
                activity.launchFilePicker(723);
                break;
            }
        }

    }
}
