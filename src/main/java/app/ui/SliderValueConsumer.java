/*
 * Stores a slider value directly into one theme slot and updates its label with the localized
 * name, the value and a unit suffix.
 */
package app.ui;

import android.widget.TextView;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.R;

import java.util.function.IntConsumer;

public final class SliderValueConsumer implements IntConsumer {
    public final AppearanceActivity activity; public final int channel; public final TextView view; public final String labelKey, suffix;
    public SliderValueConsumer(AppearanceActivity activity, int channel, TextView view, String labelKey, String suffix) {
        this.activity = activity; this.channel = channel; this.view = view; this.labelKey = labelKey; this.suffix = suffix;
    }
    @Override
    public void accept(int value) {
        // Unlike the color consumer, this overwrites the whole slot. channel goes through
        // ThemeConfig.zeroBased to pick the array index.
        this.activity.lookStore.themeValues[ThemeConfig.zeroBased(this.channel)] = value;
        // The preview is not rebuilt here; SeekBarListener schedules that after each user change.
        this.view.setText(this.activity.getString(R.string.format_slider, this.activity.localize(this.labelKey), value, this.suffix));
        
    }
}
