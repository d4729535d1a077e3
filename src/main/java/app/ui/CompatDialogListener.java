/*
 * Dialog click handler shared by several screens; kind decides how target is cast and what a click
 * does. Kind 0 handles a pick in the mode list. It closes the list and, for a changed mode, wraps
 * the switch in a DeferredAction. That action runs at once for mode 0, or after a confirm dialog
 * whose positive button reuses this class as kind 1. Kind 2 and the default start background work
 * on CallLookupSession.logExecutor, under the tags "logs" and "history".
 */
package app.ui;

import android.content.Context;

import com.altenex.callguard.CompatibilityActivity;
import com.altenex.callguard.DiagnosticsActivity;

    public final class CompatDialogListener implements android.content.DialogInterface.OnClickListener {
        public final int kind;
        /**
         * The target's type depends on kind: CompatibilityActivity for 0, DeferredAction for 1,
         * DiagnosticsActivity for 2 and CallHistoryView otherwise. A mismatch throws
         * ClassCastException in onClick.
         */
        public final Object target;

        public CompatDialogListener(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onClick(android.content.DialogInterface dialog, int which) {
            switch (kind) {
                case 0: {
                    CompatibilityActivity compatibilityActivity = (CompatibilityActivity)target;
                    dialog.dismiss();
                    // Picking the mode already in effect only closes the dialog.
                    if (which != AppUtils.getCompatibilityMode(compatibilityActivity)) {
                        DeferredAction action = new DeferredAction(compatibilityActivity, which, 1);
                        // Mode 0 applies immediately. Modes 1 and 2 wait until the user presses
                        // the positive button in the explanation dialog.
                        if (which == 0) {
                            action.run();
                        } else {
                            DialogStyler.createDialogBuilder(compatibilityActivity).setTitle(AppUtils.localize(compatibilityActivity.pageBuilder.context, "切换兼容模式")).setMessage(AppUtils.localize(compatibilityActivity.pageBuilder.context, which == 2 ? "增强模式加上厂商及电池设置引导。不自动授权、不常驻。" : (which == 1 ? "可选限时锁屏提示。需要电话状态权限；若影响接听请关闭。" : "普通悬浮窗、亮屏恢复及通知备用。")) + (which == 2 ? "\n\n" + AppUtils.localize(compatibilityActivity.pageBuilder.context, "可选限时锁屏提示。需要电话状态权限；若影响接听请关闭。") : "")).setNegativeButton(AppUtils.localize(compatibilityActivity.pageBuilder.context, "取消"), null).setPositiveButton(AppUtils.localize(compatibilityActivity.pageBuilder.context, "完成"), new CompatDialogListener(action, 1)).show();
                        }
                    }
                    break;
                }
                case 1: {
                    ((DeferredAction)target).run();
                    break;
                }
                case 2: {
                    DiagnosticsActivity diagnosticsActivity = (DiagnosticsActivity)target;
                    DiagnosticsTask task = new DiagnosticsTask(diagnosticsActivity, 1);
                    Context applicationContext = diagnosticsActivity.getApplicationContext();
                    // DiagnosticsTask kind 1 runs off the UI thread, wrapped in a BackgroundTask
                    // built from the application context with the tag "logs".
                    BackgroundTask backgroundTask = new BackgroundTask(applicationContext, "logs", task, 2);
                    CallLookupSession.logExecutor.execute(backgroundTask);
                    break;
                }
                default: {
                    CallHistoryView callHistoryView = (CallHistoryView)target;
                    // The view is marked busy and its clear button disabled before the job is
                    // queued, so the button cannot be pressed again while the work is pending.
                    callHistoryView.busy = true;
                    callHistoryView.clearButton.setEnabled(false);
                    ClearHistoryTask check = new ClearHistoryTask(callHistoryView, 1);
                    Context applicationContext = callHistoryView.activity.getApplicationContext();
                    BackgroundTask backgroundTask = new BackgroundTask(applicationContext, "history", check, 2);
                    CallLookupSession.logExecutor.execute(backgroundTask);
                }
            }
        }
    }
