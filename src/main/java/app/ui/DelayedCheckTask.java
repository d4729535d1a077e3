/*
 * Runs the launcher-foreground check on whichever thread executes this task. It then posts a
 * HomeCheckTask carrying the result, together with the session, context and timing values it was
 * built with, to the shared CallLookupSession.mainHandler, where the follow-up decision is made.
 */
package app.ui;

import android.content.Context;

// 检测 Launcher 是否在前台，并把结果交给主线程处理
public final class DelayedCheckTask implements Runnable {

    public final CallLookupSession screening;
    public final Context context;
    public final long timeMs;
    public final long delayMs;
    public final long sessionId;

    public DelayedCheckTask(CallLookupSession screening, Context context, long timeMs, long delayMs, long sessionId) {
        this.screening = screening;
        this.context = context;
        this.timeMs = timeMs;
        this.delayMs = delayMs;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        // 在当前线程完成检测，结果投递到主线程
        boolean homeNow = AppUtils.isLauncherActive(context, timeMs);
        CallLookupSession.mainHandler.post(new HomeCheckTask(screening, delayMs, context, homeNow, sessionId));
    }
}
