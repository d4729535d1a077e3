/*
 * Loads a fixed set of integer appearance settings from the "settings" preferences into
 * themeValues. It then turns them into accent colors, animation timings, haptic feedback and the
 * look of a button bar. A stored value outside its key's bounds is replaced with that key's
 * default when loaded. resolveAccent feeds the dynamic button style, and both use blendColors and
 * adjustContrast, while scaleAnimDuration sets the timing for animateToggle. The only state is the
 * themeValues array, filled once in the constructor and read by index everywhere else.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AppearanceSettings {

    /**
     * Base accent colors, read by resolveAccent only for selections 2, 4, 5 and 7, since 0, 1, 3
     * and 6 go to featured colors. Entries carry no alpha byte; adjustContrast adds it.
     */
    public static final int[] PALETTE = {
            0x008675, 0x2267ce, 0x526379, 0x8150dc, 0xe76524,
            0xd64182, 0xc38b24, 0x039abf
    };
    /**
     * One slot per key from ThemeConfig.copyKeys(20), addressed by ThemeConfig.zeroBased(key); the
     * constructor fills every slot.
     */
    public final int[] themeValues = new int[ThemeConfig.copyKeys(20).length];

    public AppearanceSettings(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        for (int key : ThemeConfig.copyKeys(20)) {
            final String name = ThemeConfig.keyName(key);
            final int fallback = ThemeConfig.defaultValue(key);
            final int value = preferences.getInt(name, fallback);
            // A stored value below extraValue(key) or above defaultStyle(key) is discarded for
            // defaultValue(key), as is a missing entry through getInt's fallback.
            themeValues[ThemeConfig.zeroBased(key)] = value < ThemeConfig.extraValue(key)
                    || value > ThemeConfig.defaultStyle(key) ? fallback : value;
        }
    }

    /**
     * Linear per-channel mix: ratio 0 gives first and 1 gives second, and the result is opaque
     * because Color.rgb drops alpha. Example: black and white at 0.5 give 127.5 per channel,
     * rounded to 128, so 0xff808080.
     */
    public static int blendColors(int first, int second, float ratio) {
        final float inverse = 1f - ratio;
        return Color.rgb(Math.round(Color.red(first) * inverse + Color.red(second) * ratio),
                Math.round(Color.green(first) * inverse + Color.green(second) * ratio),
                Math.round(Color.blue(first) * inverse + Color.blue(second) * ratio));
    }

    /**
     * Pushes a color to luminance 0.46 or more when lightening, or 0.125 or less when darkening,
     * blending 12% toward white or black per step.
     */
    public static int adjustContrast(int color, boolean lighten) {
        // Forces full alpha so palette entries without an alpha byte are measured and blended as
        // opaque colors.
        int adjusted = color | 0xff000000;
        // At most 24 blends; if the target is still not reached, the last blended color is
        // returned as it is.
        for (int step = 0; step < 24; step++) {
            final double luminance = Color.luminance(adjusted);
            if (lighten ? luminance >= 0.46 : luminance <= 0.125) {
                break;
            }
            adjusted = blendColors(adjusted, lighten ? Color.WHITE : Color.BLACK, 0.12f);
        }
        return adjusted;
    }

    /**
     * Picks the accent for selection themeValues[1], then lightens it on a dark theme or darkens
     * it on a light one.
     */
    public final int resolveAccent(Context context, boolean darkTheme) {
        final int selection = themeValues[1];
        // These selections skip adjustContrast and return a featured color directly.
        if (selection == 1 || selection == 0 || selection == 3 || selection == 6
                || selection == 11 || selection == 10) {
            return AppUtils.featuredPaletteColor(selection, darkTheme);
        }
        // Selection 9 uses the system dynamic accent, which needs API 31; older devices fall back
        // to featured color 0.
        if (selection == 9 && Build.VERSION.SDK_INT < 31) {
            return AppUtils.featuredPaletteColor(0, darkTheme);
        }
        // Selections 8 and higher take the custom color stored in themeValues[2]; for 9 on API 31+
        // this is replaced on the next line.
        final int baseColor = selection < 8 ? PALETTE[selection] : themeValues[2];
        final int color = selection == 9 && Build.VERSION.SDK_INT >= 31
                ? context.getColor(android.R.color.system_accent1_500)
                : baseColor;
        return adjustContrast(color, darkTheme);
    }

    /**
     * Returns 0 when the system has animators off, otherwise scales by the speed index in
     * themeValues[14]: 0%, 65%, 100% or 135%.
     */
    public final int scaleAnimDuration(int durationMs) {
        if (!ValueAnimator.areAnimatorsEnabled()) return 0;
        // Integer math truncates: 155 ms at index 3 is 155 * 135 / 100 = 209 ms, and index 0 turns
        // any duration into 0.
        return durationMs * new int[]{0, 65, 100, 135}[themeValues[14]] / 100;
    }

    /**
     * Shows (enabled) or hides a row using the motion stored for key 17 when showing or key 18
     * when hiding: 0 none, 2 a 14 dp slide mirrored for right-to-left, 3 a scale from 0.89, any
     * other a plain fade.
     */
    public final void animateToggle(LinearLayout row, boolean enabled, boolean rtl, Runnable after) {
        // Cancelling first keeps a half-run show or hide from competing with this one and lets the
        // start values below take effect.
        row.animate().cancel();
        final int key = ThemeConfig.zeroBased(enabled ? 17 : 18);
        final int motion = themeValues[key];
        final int duration = motion == 0 ? 0 : scaleAnimDuration(enabled ? 155 : 95);
        final float slide = motion == 2 ? CallLookupSession.dpToPx(row.getContext(), 14)
                * (rtl ? -1 : 1) : 0f;
        final float activeScale = motion == 3 ? 0.89f : 1f;
        // Only an animated show starts faded, shifted and shrunk; a hide starts from the row's
        // full state.
        row.setAlpha(enabled && duration > 0 ? 0.4f : 1f);
        row.setTranslationX(enabled && duration > 0 ? slide : 0f);
        row.setScaleX(enabled && duration > 0 ? activeScale : 1f);
        row.setScaleY(row.getScaleX());
        // Without animation the row stays fully visible and in place even when hiding, and after
        // runs at once.
        if (duration == 0) {
            if (after != null) after.run();
            return;
        }
        // A hide fades to 0 and moves by the same offset a show starts from.
        row.animate().alpha(enabled ? 1f : 0f)
                .translationX(enabled ? 0f : slide).scaleX(1f).scaleY(1f)
                .setDuration(duration).withEndAction(after).start();
    }

    /**
     * 0 follows the night mode of the application configuration, 2 forces dark, any other value
     * means light.
     */
    public final boolean isDarkTheme(Context context) {
        final int selected = themeValues[0];
        if (selected == 0) {
            return (context.getApplicationContext().getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        return selected == 2;
    }

    /**
     * Every child of bar must be a TextView laid out by this LinearLayout; Buttons get filled
     * ripple backgrounds, other TextViews a darker label background. alpha is a percentage applied
     * to the bar background.
     */
    public final void applyButtonStyle(LinearLayout bar, int alpha) {
        final Context context = bar.getContext();
        int style = themeValues[4];
        // The dynamic style with accent selection 6 in dark mode is drawn with style 4's fixed
        // colors instead.
        if (style == 8 && themeValues[1] == 6 && isDarkTheme(context)) style = 4;
        final int primary;
        final int surface;
        final int secondary;
        final int strokeColor;
        final int radius;
        final int stroke;
        final int buttonRadius;
        switch (style) {
            case 1:
                primary = 0xff9cf2d4;
                surface = 0xff162e39;
                secondary = 0xff354751;
                strokeColor = 0xff89b9be;
                radius = 48;
                stroke = 0;
                buttonRadius = 32;
                break;
            case 2:
                primary = 0xffd5e4f9;
                surface = 0xff26313d;
                secondary = 0xff354751;
                strokeColor = 0xff89b9be;
                radius = 9;
                stroke = 0;
                buttonRadius = 6;
                break;
            case 3:
                // This style makes the bar a quarter more transparent: 80 becomes 60.
                alpha = alpha * 3 / 4;
                primary = 0xffe1f6ff;
                surface = 0xff50657f;
                secondary = 0xff354751;
                strokeColor = 0xffc3deff;
                radius = 17;
                stroke = 1;
                buttonRadius = 12;
                break;
            case 4:
                primary = AppUtils.featuredPaletteColor(6, true);
                surface = 0xff111113;
                secondary = 0xff272627;
                strokeColor = 0xff857458;
                radius = 17;
                stroke = 1;
                buttonRadius = 12;
                break;
            case 5:
                primary = 0xffc4edff;
                surface = 0xff5934a2;
                secondary = 0xff34286e;
                strokeColor = 0xff89b9be;
                radius = 17;
                stroke = 0;
                buttonRadius = 12;
                break;
            case 6:
                primary = 0xffbdb4ff;
                surface = 0xff1b2730;
                secondary = 0xff453c72;
                strokeColor = 0xff89b9be;
                radius = 17;
                stroke = 0;
                buttonRadius = 48;
                break;
            case 7:
                // Custom style: stored colors forced opaque, stored radius and stroke in dp, and a
                // button radius 4 dp smaller but never below 0.
                surface = 0xff000000 | themeValues[6];
                primary = 0xff000000 | themeValues[7];
                strokeColor = 0xff000000 | themeValues[8];
                radius = themeValues[9];
                stroke = themeValues[10];
                buttonRadius = Math.max(0, radius - 4);
                secondary = 0xff354751;
                break;
            case 8: {
                final boolean darkTheme = isDarkTheme(context);
                primary = resolveAccent(context, darkTheme);
                // The surface is the theme base tinted 13% toward the accent; secondary buttons
                // use the accent pulled 32% toward black or white.
                surface = blendColors(darkTheme ? 0xff17232f : Color.WHITE, primary, 0.13f);
                secondary = blendColors(primary, darkTheme ? Color.BLACK : Color.WHITE, 0.32f);
                strokeColor = primary;
                radius = 17;
                stroke = 1;
                buttonRadius = 12;
                break;
            }
            default:
                primary = 0xff70d8c3;
                surface = 0xff1b2730;
                secondary = 0xff354751;
                strokeColor = 0xff89b9be;
                radius = 17;
                stroke = 0;
                buttonRadius = 12;
                break;
        }
        // The shift applies after the arithmetic: a clamped 80 gives 80 * 255 / 100 = 204, so the
        // mask is 0xcc000000.
        final int alphaMask = AppUtils.clampAlpha(alpha) * 255 / 100 << 24;
        final int startColor = surface & 0x00ffffff | alphaMask;
        final GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, style == 5 ? alphaMask | 0x075679 : startColor});
        background.setCornerRadius(CallLookupSession.dpToPx(context, radius));
        background.setStroke(CallLookupSession.dpToPx(context, stroke), strokeColor);
        // Style 6 shows no bar background; its labels use the secondary color instead.
        bar.setBackground(style == 6 ? null : background);
        for (int index = 0; index < bar.getChildCount(); index++) {
            final TextView view = (TextView) bar.getChildAt(index);
            if (view instanceof Button) {
                // The search button is recognised by the label of either glyph set, so it is still
                // found after a switch; any other Button counts as the second button.
                final boolean search = "G".contentEquals(view.getText())
                        || "⌕".contentEquals(view.getText());
                final int fill = search ? primary : secondary;
                view.setText(themeValues[13] == 0 ? (search ? "G" : "AI")
                        : (search ? "⌕" : "✦"));
                int text = style == 7 ? 0xff000000 | themeValues[5] : 0xff102030;
                if (style == 4) {
                    text = search ? 0xff211b12 : primary;
                }
                final float fillLuminance = Color.luminance(fill) + 0.05f;
                final float textLuminance = Color.luminance(text) + 0.05f;
                // Contrast-ratio test: below 4.5 the text becomes black on fills with luminance
                // above 0.179, else white. Example: fill 0xff354751 (about 0.109 with the 0.05
                // added) against 0xff102030 (about 0.064) gives about 1.7, so white is used.
                if (Math.max(fillLuminance, textLuminance) / Math.min(fillLuminance, textLuminance) < 4.5) {
                    text = fillLuminance > 0.229f ? Color.BLACK : Color.WHITE;
                }
                view.setTextColor(text);
                final GradientDrawable content = new GradientDrawable();
                content.setColor(fill);
                content.setCornerRadius(CallLookupSession.dpToPx(context, buttonRadius));
                final ColorStateList rippleColor = ColorStateList.valueOf(
                        style == 4 && !search ? 0x38dfc28c : 0x44000000);
                view.setBackground(new RippleDrawable(rippleColor, content, null));
                // Elevation and bottom margin are dp values taken from themeValues[12] and
                // themeValues[11].
                view.setElevation(CallLookupSession.dpToPx(context, themeValues[12]));
                final LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) view.getLayoutParams();
                params.bottomMargin = CallLookupSession.dpToPx(context, themeValues[11]);
                view.setLayoutParams(params);
            } else {
                view.setGravity(Gravity.CENTER);
                view.setTextColor(0xffffffff);
                final GradientDrawable lower = new GradientDrawable();
                // Labels sit on the surface darkened 54% toward black, or on the secondary color
                // in style 6.
                lower.setColor(style == 6 ? secondary
                        : blendColors(surface, 0xff000000, 0.54f));
                lower.setCornerRadius(CallLookupSession.dpToPx(context, buttonRadius));
                view.setBackground(lower);
            }
        }
    }

    public final void performHaptic(View view) {
        // 0 turns feedback off; 1 to 3 pick clock tick, virtual key or long press, so slot 0 of
        // the array is never read.
        final int selection = themeValues[15];
        if (selection == 0) return;
        view.performHapticFeedback(new int[]{
                HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.CLOCK_TICK,
                HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.LONG_PRESS
        }[selection]);
    }

}
