/*
 * Handles taps on the overlay's AI icon by forwarding an "ai" lookup to the session. It does so
 * only for the session id and overlay row it was built for, while the overlay is not dismissed and
 * the AI setting is on.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

// 悬浮窗 AI 图标点击事件
public final class AiClickListener implements View.OnClickListener {

    public final CallLookupSession screening;
    public final long sessionId;
    public final LinearLayout row;
    public final SharedPreferences prefs;
    public final AppearanceSettings transition;
    public final Context context;

    public AiClickListener(CallLookupSession screening, long sessionId, LinearLayout row, SharedPreferences prefs, AppearanceSettings transition, Context context) {
        this.screening = screening;
        this.sessionId = sessionId;
        this.row = row;
        this.prefs = prefs;
        this.transition = transition;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // 先核对会话版本与 overlay 实例
        if (sessionId != screening.sessionId || screening.overlayLayout != row) {
            return;
        }
        // 悬浮窗已关闭或 AI 未开启时忽略
        if (screening.dismissed || !prefs.getBoolean("ai_enabled", true)) {
            return;
        }
        // Haptic feedback comes only after every guard passes, so ignored taps give none; a
        // missing ai_enabled key counts as enabled because its default is true.
        transition.performHaptic(view);
        screening.handleLookupAction(context, "ai");
    }
}
