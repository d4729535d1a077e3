/*
 * Handles a tap in a choice dialog; the constructor used fixes the mode. The AppearanceActivity
 * form stores the tapped row's value in a theme slot and refreshes controls, preview and some
 * animations. The MainActivity form un-excludes a number and redraws the excluded list.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.MainActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    // Tagged union: mode 0 = store the chosen value from the int[] into theme slot `which`,
    //               mode 1 = remove the number at index `which` from the excluded list.
    public final int mode;
    public final BaseSecureActivity owner;
    public final int which;
    /**
     * Holds the int[] of values in mode 0 or the String[] of numbers in mode 1. onClick casts it
     * according to mode.
     */
    public final Object data;

    public ChoiceClickListener(AppearanceActivity owner, int which, int[] values) { this.mode = 0; this.owner = owner; this.which = which; this.data = values; }
    /**
     * Here which is the index into numbers, so the tapped row w is ignored in this mode.
     */
    public ChoiceClickListener(MainActivity owner, String[] numbers, int offset) { this.mode = 1; this.owner = owner; this.data = numbers; this.which = offset; }

    @Override
    public void onClick(DialogInterface d, int w) {
        switch (mode) {
        case 0:
        AppearanceActivity a = (AppearanceActivity) owner; AppearanceSettings p = a.lookStore;
        // The slot is written before rebuildControls and buildPreview so both read the new value.
        // dismiss closes the dialog after a single tap.
        p.themeValues[ThemeConfig.zeroBased(which)] = ((int[]) data)[w]; d.dismiss(); a.rebuildControls(); a.buildPreview();
        // For slots 1 and 2, the preview fades in from 65% alpha over scaleAnimDuration(170). A
        // result of 0 or less skips the fade.
        if (which == 2 || which == 1) { int duration = a.lookStore.scaleAnimDuration(170); if (duration > 0) { a.previewPanel.setAlpha(.65f); a.previewPanel.animate().alpha(1f).setDuration(duration).start(); } }
        if (which == 16) a.lookStore.performHaptic(a.previewPanel);
        // Slots 15, 17 and 18 rerun the overlay buttons' toggle animation, with ActivityTask mode
        // 2 as the follow-up.
        if (which == 15 || which == 17 || which == 18) { LinearLayout q = a.actionButtons; a.lookStore.animateToggle(q, false, a.leftEdge, new ActivityTask(a, q, 2)); }
        break;
        default:
        MainActivity m = (MainActivity) owner;
        AppUtils.setExcluded(m, ((String[]) data)[which], false); m.showExcludedNumbers();
        break;
        }
    }
}
