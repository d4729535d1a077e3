/*
 * Runs one of two steps of clearing the call history, chosen by mode: mode 0 asks for
 * confirmation, and any other mode refreshes the view once the clear is done.
 */
package app.ui;

import android.widget.Toast;

public final class ClearHistoryTask implements Runnable {
    public final int mode; public final CallHistoryView owner;
    public ClearHistoryTask(CallHistoryView owner, int mode) {this.owner = owner; this.mode = mode;}
    @Override
    public void run() {
    switch (this.mode) {
    case 0:
        // No prompt is shown while owner.busy is set. Confirming hands off to CompatDialogListener
        // in mode 3.
        if (!owner.busy) DialogStyler.createDialogBuilder(owner.activity).setMessage(AppUtils.localize(owner.ui.context, "确定清除全部来电历史？")).setNegativeButton(AppUtils.localize(owner.ui.context, "取消"), null).setPositiveButton(AppUtils.localize(owner.ui.context, "清除"), new CompatDialogListener(owner, 3)).show();
        break;
    default: BaseSecureActivity activity = owner.activity;
        // If the activity is finishing or destroyed, busy is not reset, nothing is reloaded and no
        // toast is shown.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
        owner.busy = false; owner.reload();
        Toast.makeText(activity, AppUtils.localize(owner.ui.context, "已清除"), Toast.LENGTH_SHORT).show();
        break;
        }
        }
        
    }
}
