/*
 * Click handler that toggles a collapsible panel and turns its indicator arrow, in two variants
 * picked by mode. Mode 0 treats target as a MainActivity: it flips visibility, sets the rotation
 * at once and, on API 30+, gives the header a localized expanded or collapsed state description.
 * Other modes treat target as a DialogStyler: they add haptic feedback, animate the rotation when
 * the theme's scaled duration is above zero, and describe the header with the action the next tap
 * would take.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altenex.callguard.MainActivity;

public final class ExpandToggleListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final LinearLayout panel;
    public final TextView indicator;
    public final LinearLayout header;

    public ExpandToggleListener(Object target, LinearLayout panel, TextView indicator, LinearLayout header, int mode) {
        this.mode = mode;
        this.target = target;
        this.panel = panel;
        this.indicator = indicator;
        this.header = header;
    }

    @Override
    public final void onClick(View view) {
        int visibility = View.GONE;
        boolean isVisible = false;
        if (mode == 0) {
            MainActivity mainActivity = (MainActivity) this.target;
            // Any visibility other than VISIBLE, including INVISIBLE, counts as collapsed, so
            // the tap expands. When collapsing, visibility stays GONE.
            if (this.panel.getVisibility() != View.VISIBLE) {
                isVisible = true;
            }
            if (isVisible) {
                visibility = View.VISIBLE;
            }
            this.panel.setVisibility(visibility);
            this.indicator.setRotation(isVisible ? 180.0f : 0.0f);
            if (Build.VERSION.SDK_INT >= 30) {
                String[] labels = isVisible ? new String[]{"已展开", "展開中", "Expanded"} : new String[]{"已收起", "折りたたみ", "Collapsed"};
                this.header.setStateDescription(mainActivity.pickLocalized(labels[0], labels[1], labels[2]));
                return;
            }
            return;
        }
        DialogStyler dialogStyler = (DialogStyler) this.target;
        dialogStyler.theme.performHaptic(view);
        if (this.panel.getVisibility() != View.VISIBLE) {
            isVisible = true;
        }
        if (isVisible) {
            visibility = View.VISIBLE;
        }
        this.panel.setVisibility(visibility);
        // Cancelling first makes a quick second tap start the new rotation from the arrow's
        // current angle instead of waiting for the running animation.
        this.indicator.animate().cancel();
        float rotation = isVisible ? 180.0f : 0.0f;
        // If the theme scales 100 ms down to 0, the rotation is applied instantly. Otherwise it
        // animates over the scaled 160 ms.
        if (dialogStyler.theme.scaleAnimDuration(100) > 0) {
            this.indicator.animate().rotation(rotation).setDuration(dialogStyler.theme.scaleAnimDuration(160)).start();
        } else {
            this.indicator.setRotation(rotation);
        }
        // setStateDescription exists only from API 30, so older devices get no header description.
        if (Build.VERSION.SDK_INT >= 30) {
            this.header.setStateDescription(AppUtils.localize(dialogStyler.context, isVisible ? "收起详情" : "展开详情"));
        }
    }
}
