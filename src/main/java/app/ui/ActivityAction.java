/*
 * Runs one deferred action on target, chosen by kind: 0 hands a fixed export message to a
 * BackupResultHolder, 1 reports a timeout to a lock prompt, and any other kind finishes an
 * BaseSecureActivity.
 */
package app.ui;

import com.altenex.callguard.LockPromptActivity;

public final class ActivityAction implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final BackupResultHolder handler = (BackupResultHolder) target;
                handler.deliverResult("备份已导出", null, false);
            } return;
            case 1: {
                final LockPromptActivity activity = (LockPromptActivity) target;
                // No timeout is reported for a prompt that is finishing or has no callGuard.
                if (activity.callGuard != null && !activity.isFinishing()) {
                    activity.callGuard.onLockPromptResult(activity, activity.sessionId, "timeout");
                }
            } return;
            default: ((BaseSecureActivity) target).finish(); return;
        }
    }

}
