/*
 * Delayed session callback whose mode picks the case. Mode 0 ends the session on timeout, mode 1
 * ends it on a phone-state change, and any other mode schedules the lock prompt again. Every
 * branch acts only while the captured session id still matches, so tasks from an earlier call do
 * nothing.
 */
package app.ui;

import android.content.Context;

// 会话超时 / 电话状态结束 / 响铃回调处理
public final class SessionTimeoutTask implements Runnable {

    public final int mode;
    public final CallLookupSession screening;
    public final long sessionId;
    public final Context context;

    public SessionTimeoutTask(CallLookupSession screening, long sessionId, Context context, int which) {
        this.mode = which;
        this.screening = screening;
        this.sessionId = sessionId;
        this.context = context;
    }

    @Override
    public void run() {
		switch (mode) {
            case 0:
                if (sessionId == screening.sessionId) {
                    CallLookupSession.logEvent(context, "session timeout");
                    screening.endSession();
                }
                break;
            case 1:
                if (sessionId == screening.sessionId) {
                    CallLookupSession.logEvent(context, "session ended by phone state");
                    screening.endSession();
                }
                break;
            default:
                CallLookupSession session = screening;
                long id = sessionId;
                // Also requires a live context, a real (non-simulated) call, a locked screen and
                // an overlay that is not dismissed.
                if (id == session.sessionId && session.context != null && !session.simulation && CallLookupSession.isScreenLocked(context) && !session.dismissed) {
                    // 锁屏且会话仍有效时，按兼容模式补发锁屏提示
                    if (AppUtils.getCompatibilityMode(context) > 0) {
                        // Compatibility mode 0 skips this step; any positive mode schedules the
                        // overlay task for the same session id.
                        CallLookupSession.logEvent(context, "ringing callback: reconcile lock prompt");
                        session.scheduleOverlayTask(id);
                    }
                }
                break;
        }
    }
}
