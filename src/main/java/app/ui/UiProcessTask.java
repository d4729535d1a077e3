/*
 * Deferred step that shows the incoming-call UI for one number and session. At run time it
 * rechecks the enabled setting and the call-screening role, since either can change during the
 * delay, and then calls presentIncomingCall.
 */
package app.ui;

import android.content.Context;

// 延迟执行的来电 UI 处理任务
public final class UiProcessTask implements Runnable {

    public final CallLookupSession screening;
    public final Context context;
    public final String number;
    public final long sessionId;

    public UiProcessTask(CallLookupSession screening, Context context, String number, long sessionId) {
        this.screening = screening;
        this.context = context;
        this.number = number;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        // A missing enabled key counts as enabled because the default is true.
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            CallLookupSession.logEvent(context, "UI skipped: disabled");
            return;
        }
        // 执行时重新核对 screening role
        if (!CallLookupSession.isCallScreeningRoleHeld(context)) {
            CallLookupSession.logEvent(context, "UI skipped: screening role lost");
            return;
        }
        try {
            // false is passed as the third argument; a RuntimeException is logged by class name
            // and then ends the session.
            screening.presentIncomingCall(context, this.number, false, this.sessionId);
        } catch (RuntimeException exception) {
            CallLookupSession.logEvent(context, "UI processing error: " + exception.getClass().getSimpleName());
            screening.endSession();
        }
    }
}
