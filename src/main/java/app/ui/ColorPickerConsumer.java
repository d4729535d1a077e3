/*
 * Receives a slider value for one color channel and splices it into the stored theme color. It
 * then refreshes a label that shows the color in hex, tinted against the activity background.
 */
package app.ui;

import android.widget.TextView;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.R;

import java.util.Locale;
import java.util.function.IntConsumer;

public final class ColorPickerConsumer implements IntConsumer {
    public final AppearanceActivity activity; public final int channel; public final int shift; public final TextView colorView; public final String labelKey;
    public ColorPickerConsumer(AppearanceActivity activity, int channel, int shift, TextView colorView, String labelKey) {
        this.activity = activity; this.channel = channel; this.shift = shift; this.colorView = colorView; this.labelKey = labelKey;
    }
    @Override
    public void accept(int value) {
        // For a value in 0..255, the other bits of the slot are kept and those 8 bits are
        // replaced. For example, shift 8 and value 0x40 over 0xFF1020 gives 0xFF4020.
        AppearanceSettings p = this.activity.lookStore;
        // Replace one 8-bit channel of the stored color
        p.themeValues[ThemeConfig.zeroBased(this.channel)] = value << this.shift | p.themeValues[ThemeConfig.zeroBased(this.channel)] & ~(255 << this.shift);
        // %06X pads to at least six hex digits, so a stored 0xFF4020 is shown as #FF4020 after the
        // localized label.
        this.colorView.setText(this.activity.getString(R.string.format_permission_header, this.activity.localize(this.labelKey), String.format(Locale.ROOT, "#%06X", p.themeValues[ThemeConfig.zeroBased(this.channel)])));
        // The text color comes from AppearanceSettings.adjustContrast, given the new color and
        // factory.dark, lightened on a dark theme and darkened on a light one.
        this.colorView.setTextColor(AppearanceSettings.adjustContrast(p.themeValues[ThemeConfig.zeroBased(this.channel)], this.activity.factory.dark));
        
    }
}
