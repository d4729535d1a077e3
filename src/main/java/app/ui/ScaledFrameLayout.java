/*
 * Frame that shrinks its content uniformly so it fits the frame's height, and never enlarges it.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.altenex.callguard.AppearanceActivity;

public final class ScaledFrameLayout extends FrameLayout {
    public final LinearLayout content;
    public ScaledFrameLayout(AppearanceActivity activity, LinearLayout layout) { super(activity); this.content = layout; }
    // Shrinks the content uniformly so its natural height fits this frame
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures the content at this frame's width with unbounded height to get its natural
        // height.
        content.measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // For example, a 600px frame with 800px content gives 0.75, and 400px content gives 1
        // through min. max(1, …) avoids dividing by zero for empty content.
        float scale = Math.min(1f, getMeasuredHeight() / (float) Math.max(1, content.getMeasuredHeight()));
        // Scaling only changes drawing; the content's measured size stays the same.
        content.setScaleX(scale); content.setScaleY(scale);
    }
}
