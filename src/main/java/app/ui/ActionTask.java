/*
 * Small deferred action whose mode selects the work: mode 0 writes a history entry, mode 1 records
 * a sample, and the session constructor's mode 2 removes the overlay. The context constructor
 * takes its mode from flag, so flag must be 0 or 1; any other value reaches the default branch,
 * which casts target to CallLookupSession.
 */
package app.ui;

import android.content.Context;

import android.widget.LinearLayout;

// 记录历史 / 记录样本 / 动画结束后移除悬浮窗
public final class ActionTask implements Runnable {

    public final int mode;
    public final Object target;
    public final long time;
    public final Object data;

    public ActionTask(CallLookupSession screening, long sessionId, LinearLayout row) {
        this.mode = 2;
        this.target = screening;
        this.time = sessionId;
        this.data = row;
    }
    public ActionTask(Context ctx, String number, long time, int flag) {
        this.mode = flag;
        this.target = ctx;
        this.data = number;
        this.time = time;
    }

    @Override
    public void run() {
		switch (mode) {
            case 0: {
                Context ctx = (Context) target;
                String phoneNumber = (String) data;
                long startTime = time;
                try {
                    // Logs only when the entry was actually added; a RuntimeException is caught
                    // and logged by class name so it does not escape the runnable.
                    boolean added = AppUtils.addHistoryEntry(ctx, phoneNumber, startTime);
                    if (added) {
                        AppUtils.appendLog(ctx, "history recorded");
                    }
                } catch (RuntimeException e) {
                    AppUtils.appendLog(ctx, "history error: " + e.getClass().getSimpleName());
                }
                break;
            }
            case 1:
                AppUtils.recordSample((Context) target, (String) data, time);
                break;
            default:
                CallLookupSession screening = (CallLookupSession) target;
                long sessionId = time;
                LinearLayout row = (LinearLayout) data;
                // Removes the overlay only if the session and overlay row are unchanged since the
                // task was made, so a late animation callback cannot remove a newer call's
                // overlay.
                if (sessionId == screening.sessionId && screening.overlayLayout == row) {
                    screening.removeOverlay();
                }
                break;
        }
    }
}
