/*
 * Click listener for two overlay buttons, chosen by mode: mode 0 starts a Google lookup, and any
 * other mode closes the overlay. Both paths act only if the session id and overlay row captured at
 * construction still match the live session. data holds a different type per mode: a Context for
 * mode 0 and the overlay's WindowManager.LayoutParams otherwise.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

// 悬浮窗按钮点击事件（Google 查询 / 关闭）
public final class ClickHandler implements View.OnClickListener {

    public final CallLookupSession screening;
    public final long sessionId;
    public final LinearLayout row;
    public final AppearanceSettings transition;
    public final int mode;
    public final Object data;

    public ClickHandler(CallLookupSession screening, long sessionId, LinearLayout row, AppearanceSettings transition, Object params, int type) {
        this.mode = type;
        this.screening = screening;
        this.sessionId = sessionId;
        this.row = row;
        this.transition = transition;
        this.data = params;
    }

    @Override
    public void onClick(View view) {
		switch (mode) {
            case 0: {
                // 先核对会话版本与 overlay 实例
                if (sessionId == screening.sessionId) {
                    if (screening.overlayLayout == row) {
                        // 悬浮窗已关闭时忽略
                        if (!screening.dismissed) {
                            transition.performHaptic(view);
                            screening.handleLookupAction((Context) data, "google");
                        }
                    }
                }
                break;
            }
            default: {
                if (sessionId == screening.sessionId) {
                    if (screening.overlayLayout == row) {
                        // Marks the session dismissed first, so lookup and AI clicks that arrive
                        // during the closing animation are ignored.
                        screening.dismissed = true;
                        // 取消 overlay 延迟任务
                        screening.cancelOverlayTask();
                        transition.performHaptic(view);
                        // 动画结束后由 ActionTask 移除悬浮窗
                        boolean isRight = ((WindowManager.LayoutParams) data).x == 0;
                        // The ActionTask carries the same session id and row, so the removal at
                        // animation end rechecks that both are still current.
                        transition.animateToggle(row, false, isRight, new ActionTask(screening, sessionId, row));
                    }
                }
                break;
            }
        }
    }
}
