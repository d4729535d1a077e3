/*
 * Computes one color palette from AppearanceSettings in the constructor, then builds styled
 * Android views with it: pages, scroll wrappers, cards, panels, rows, buttons, text, logos and
 * toggles. Colors are fixed per instance, but corner radii and press animations read
 * theme.themeValues on each call. Dimensions go through dp, and clickable rows and buttons share
 * the same ripple backgrounds and press animation. Buttons also share debounced click handling.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.altenex.callguard.R;

/**
 * View-construction helper that applies AppearanceSettings to built views
 * and dialogs.
 */
public final class DialogStyler {
	public final Context context;
	public final AppearanceSettings theme;
	public final boolean oled;
	public final int pageColor;
	public final int cardColor;
	public final int fieldColor;
	public final int accentColor;
	public final int textColor;
	public final int secondaryTextColor;
	public final int strokeColor;
	public final boolean dark;
	public final int backgroundColor;
	public final int highlightColor;
	public final int trackColor;

	public DialogStyler(Context context) {
		this(context, new AppearanceSettings(context));
	}

	public DialogStyler(Context context, AppearanceSettings theme) {
		this.context = context;
		this.theme = theme;
		dark = theme.isDarkTheme(context);
		int[] values = theme.themeValues;
		// themeValues[1] picks the palette. The value 10 or 11 selects fixed page and card colors,
		// and 6 selects the fixed OLED set only when the theme is dark. Any other value derives
		// page, field and stroke colors from the accent.
		boolean pureGlass = values[1] == 10;
		boolean spectrum = values[1] == 11;
		oled = dark && values[1] == 6;
		accentColor = theme.resolveAccent(context, dark);
		// backgroundColor also serves as the text color of primary buttons, which sit on the
		// accent fill.
		backgroundColor = oled ? 0xFF211B12 : dark ? 0xFF0B1820 : 0xFFFFFFFF;
		if (oled) {
			pageColor = 0xFF101012;
			cardColor = 0xFF1B1B1D;
			fieldColor = 0xFF2B2824;
			textColor = 0xFFF8F5EF;
			secondaryTextColor = 0xFFB8B6B2;
			strokeColor = 0xFF383635;
		} else {
			pageColor = spectrum ? (dark ? 0xFF1C1217 : 0xFFFFF6F7)
					: pureGlass ? (dark ? 0xFF15171B : 0xFFF4F5F7)
					: AppearanceSettings.blendColors(dark ? 0xFF101820 : 0xFFF9FAFC,
					accentColor, 0.035f);
			cardColor = dark ? (spectrum ? 0xFF2E1E25 : pureGlass ? 0xFF24272D : 0xFF1B2730) : 0xFFFFFFFF;
			// Field and stroke colors are cardColor passed to blendColors with the accent. Dark
			// mode uses weights of 0.11 and 0.22, light mode 0.08 and 0.16, so both follow
			// whatever accent is resolved.
			fieldColor = AppearanceSettings.blendColors(cardColor, accentColor, dark ? 0.11f : 0.08f);
			textColor = dark ? 0xFFEEF4F6 : 0xFF14263D;
			secondaryTextColor = dark ? 0xFFAFC0C7 : 0xFF485E72;
			strokeColor = AppearanceSettings.blendColors(cardColor, accentColor, dark ? 0.22f : 0.16f);
		}
		highlightColor = dark ? 0xFF9BE6AD : 0xFF176638;
		trackColor = dark ? 0xFFFFD18A : 0xFF8A5000;
	}

	/**
	 * Zero width plus weight 1 makes the child share the leftover row width with the other
	 * weighted children.
	 */
	public static void addWeightedView(LinearLayout parent, View child) {
		parent.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	}

	public static StyledAlertBuilder createDialogBuilder(Context context) {
		DialogStyler styler = new DialogStyler(context);
		// Matches the Material dark or light alert theme to the styler's dark flag, so the
		// framework's dialog widgets agree with the custom background.
		int themeResId = styler.dark ? android.R.style.Theme_Material_Dialog_Alert
				: android.R.style.Theme_Material_Light_Dialog_Alert;
		return new StyledAlertBuilder(context, themeResId, styler);
	}

	/** Horizontal padding that keeps content near the middle on wide screens. */
	public int horizontalInset(int minimumDp) {
		// Example: a 1000 dp wide screen gives (1000 - 760) / 2 = 120 dp per side. On screens
		// narrower than 760 dp the negative half is discarded by the max, and minimumDp is used.
		int available = context.getResources().getConfiguration().screenWidthDp - 760;
		return dp(Math.max(minimumDp, available / 2));
	}

	public LinearLayout createCard() {
		LinearLayout card = createPanel();
		// A diagonal gradient from the accent tint at the top-left corner into the card color. It
		// replaces the panel background but keeps the panel's padding.
		GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[]{accentTint(), cardColor, cardColor});
		// adjustSize returns dp units, and because createBackground is not used here, dp converts
		// the result to pixels directly.
		fill.setCornerRadius(dp(adjustSize(22)));
		fill.setStroke(dp(1), strokeColor);
		card.setBackground(fill);
		return card;
	}

	public void styleEditText(EditText input) {
		input.setTextColor(textColor);
		input.setHintTextColor(secondaryTextColor);
		StateListDrawable background = new StateListDrawable();
		GradientDrawable focused = createBackground(cardColor, 12, 0);
		focused.setStroke(dp(2), accentColor);
		// StateListDrawable uses the first state set that matches, so the focused drawable must be
		// added before the empty catch-all set; if the order were reversed, focus would never
		// show.
		background.addState(new int[]{android.R.attr.state_focused}, focused);
		background.addState(new int[0], createBackground(fieldColor, 12, strokeColor));
		input.setBackground(background);
		input.setPadding(dp(14), dp(12), dp(14), dp(12));
		input.setMinHeight(dp(52));
	}

	public void addHeader(LinearLayout root, BaseSecureActivity activity, String title) {
		LinearLayout header = createHorizontalLayout();
		Button back = createButton("‹", false, new ActivityAction(activity, 2));
		back.setTextSize(28f);
		back.setContentDescription(AppUtils.localize(context, "返回"));
		// A page-colored ripple without a stroke lets the back arrow blend into the header, so it
		// only shows feedback on press.
		back.setBackground(createRipple(pageColor, 12, 0));
		back.setPadding(0, 0, 0, 0);
		header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
		TextView heading = createText(title, 22f, textColor, true);
		heading.setPadding(dp(8), 0, 0, 0);
		addWeightedView(header, heading);
		addWithBottomMargin(root, header, 12);
	}

	public TextView createText(String value, float size, int color, boolean bold) {
		TextView text = new TextView(context);
		text.setText(value);
		text.setTextSize(size);
		text.setTextColor(color);
		if (bold) {
			text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		}
		text.setLineSpacing(dp(2), 1f);
		return text;
	}

	public Button createTwoLineButton(int iconRes, String title, String detail, Runnable action) {
		String value = title + "\n" + detail;
		SpannableString label = new SpannableString(value);
		// Both spans start one past the title to skip the newline. For title "Call" and detail
		// "Block" the value is 10 characters, and the span 5..10 covers only "Block", making it
		// 78% size in the secondary color.
		label.setSpan(new RelativeSizeSpan(0.78f), title.length() + 1, value.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		label.setSpan(new ForegroundColorSpan(secondaryTextColor), title.length() + 1, value.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Button button = createButton("", false, action);
		button.setText(label);
		button.setTextSize(16f);
		button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		button.setMinHeight(dp(90));
		button.setMinimumHeight(dp(90));
		button.setBackground(createRipple(cardColor, adjustSize(17), strokeColor));
		// mutate gives this button its own drawable state, so the tint does not change other users
		// of the same resource drawable.
		Drawable icon = context.getDrawable(iconRes).mutate();
		icon.setTint(accentColor);
		icon.setBounds(0, 0, dp(22), dp(22));
		button.setCompoundDrawablesRelative(icon, null, null, null);
		button.setCompoundDrawablePadding(dp(10));
		return button;
	}

	public void tintToggle(CompoundButton toggle) {
		// The empty state set comes last and matches anything, so unchecked toggles take the
		// second color in each list.
		int[][] states = {{android.R.attr.state_checked}, {}};
		if (toggle instanceof Switch) {
			Switch control = (Switch) toggle;
			control.setThumbTintList(new ColorStateList(states, new int[]{accentColor, secondaryTextColor}));
			control.setTrackTintList(new ColorStateList(states, new int[]{accentTint(), strokeColor}));
		} else {
			toggle.setButtonTintList(new ColorStateList(states, new int[]{accentColor, secondaryTextColor}));
		}
	}

	public void addWithBottomMargin(LinearLayout parent, View child, int marginBottomDp) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = dp(marginBottomDp);
		parent.addView(child, params);
	}

	public ImageView createLogo() {
		ImageView logo = new ImageView(context);
		logo.setImageResource(R.drawable.ic_brand_mark);
		logo.setColorFilter(accentColor);
		// On OLED the logo sits on the page color with a fixed border color; other palettes use
		// the field and stroke colors.
		logo.setBackground(createBackground(oled ? pageColor : fieldColor, 12, oled ? 0xFF856B43 : strokeColor));
		logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return logo;
	}

	public Button createButton(String label, boolean primary, Runnable action) {
		Button button = new Button(context);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextSize(14f);
		button.setTextColor(primary ? backgroundColor : textColor);
		button.setMinHeight(dp(50));
		button.setMinimumHeight(dp(50));
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setPadding(dp(12), dp(10), dp(12), dp(10));
		button.setGravity(Gravity.CENTER);
		applyPressAnimation(button);
		// Clears any background tint so the custom ripple keeps its own colors.
		button.setBackgroundTintList(null);
		// A primary button gets the accent fill and no border, since createBackground skips the
		// stroke when the color is 0.
		button.setBackground(createRipple(primary ? accentColor : fieldColor, 13, primary ? 0 : strokeColor));
		// Each button gets its own DebouncedClickListener, so the 350 ms debounce applies per
		// button, not across buttons.
		button.setOnClickListener(new DebouncedClickListener(this, action));
		return button;
	}

	public LinearLayout createPanel() {
		LinearLayout panel = createVerticalLayout();
		panel.setPadding(dp(14), dp(14), dp(14), dp(14));
		// The panel radius defaults to 18 dp, and adjustSize overrides it from the shape setting.
		panel.setBackground(createBackground(cardColor, adjustSize(18), strokeColor));
		return panel;
	}

	public LinearLayout createVerticalLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/** Returns the corner radius for the saved shape setting, or the given default. */
	public int adjustSize(int valueDp) {
		// themeValues[3] is read as the shape setting. 1 forces 6 and 2 forces 26; anything else
		// keeps the caller's value, so adjustSize(22) gives 6, 26 or 22.
		int mode = theme.themeValues[3];
		if (mode == 1) {
			return 6;
		}
		if (mode == 2) {
			return 26;
		}
		return valueDp;
	}

	public Button createDangerButton(String label, Runnable action) {
		Button button = createButton(label, false, action);
		button.setTextColor(dark ? 0xFFFFB4AB : 0xFF9B3029);
		return button;
	}

	public void addDivider(LinearLayout parent) {
		View divider = new View(context);
		divider.setBackgroundColor(strokeColor);
		parent.addView(divider, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
	}

	public int dp(float value) {
		// Multiplies by screen density and rounds to whole pixels; at density 2.625, dp(8) is 21
		// and dp(14) is 36.75, rounded to 37.
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	public LinearLayout createExpandableRow(String title, TextView value, LinearLayout content) {
		LinearLayout section = createPanel();
		section.setPadding(dp(12), dp(4), dp(12), dp(4));
		TextView disclosure = createText("▾", 18f, accentColor, false);
		disclosure.setRotation(0f);
		LinearLayout header = createHorizontalLayout();
		header.setMinimumHeight(dp(52));
		header.setBackground(createRipple(cardColor, 12, 0));
		header.setFocusable(true);
		header.setClickable(true);
		LinearLayout text = createVerticalLayout();
		// The title gets a 2 dp gap below it only when a value line follows.
		addWithBottomMargin(text, createText(title, 16f, textColor, true), value == null ? 0 : 2);
		if (value != null) {
			addWithBottomMargin(text, value, 0);
		}
		addWeightedView(header, text);
		header.addView(disclosure);
		// Content starts collapsed; ExpandToggleListener is handed the content, the arrow and the
		// header so it can change them on click.
		content.setVisibility(View.GONE);
		applyPressAnimation(header);
		header.setOnClickListener(new ExpandToggleListener(this, content, disclosure, header, 1));
		// setStateDescription exists only from API 30, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 30) {
			header.setStateDescription(AppUtils.localize(context, "展开详情"));
		}
		addWithBottomMargin(section, header, 0);
		addWithBottomMargin(section, content, 8);
		return section;
	}

	public void addHeading(LinearLayout root, String value) {
		TextView heading = createText(value, 26f, textColor, true);
		heading.setAccessibilityHeading(true);
		addWithBottomMargin(root, heading, 4);
	}

	public int accentTint() {
		if (oled) {
			return fieldColor;
		}
		// On OLED the field color doubles as the tint. Otherwise the card color is blended toward
		// the accent with weight 0.24 in dark mode and 0.15 in light.
		return AppearanceSettings.blendColors(cardColor, accentColor, dark ? 0.24f : 0.15f);
	}

	public boolean isCompactScreen() {
		Configuration configuration = context.getResources().getConfiguration();
		// The screen counts as compact when it is under 360 dp wide or fonts are scaled above 1.2.
		return configuration.screenWidthDp < 360 || configuration.fontScale > 1.2f;
	}

	public LinearLayout createNavRow(String title, TextView value, Runnable action) {
		LinearLayout row = createHorizontalLayout();
		row.setMinimumHeight(dp(52));
		row.setPadding(dp(4), dp(8), dp(4), dp(8));
		row.setBackground(createRipple(cardColor, 12, 0));
		row.setFocusable(true);
		row.setClickable(true);
		// On screens under 380 dp wide or with font scale above 1.2, the value is stacked under
		// the title. Otherwise it sits to the right of the title, capped at 144 dp wide.
		if (value != null
				&& (context.getResources().getConfiguration().screenWidthDp < 380
				|| context.getResources().getConfiguration().fontScale > 1.2f)) {
			LinearLayout stacked = createVerticalLayout();
			addWithBottomMargin(stacked, createText(title, 15f, textColor, true), 2);
			addWithBottomMargin(stacked, value, 0);
			addWeightedView(row, stacked);
		} else {
			addWeightedView(row, createText(title, 15f, textColor, true));
			if (value != null) {
				value.setMaxWidth(dp(144));
				row.addView(value, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		TextView chevron = createText("›", 22f, secondaryTextColor, false);
		chevron.setPadding(dp(10), 0, 0, 0);
		row.addView(chevron);
		applyPressAnimation(row);
		row.setOnClickListener(new RowClickListener(this, action, 2));
		return row;
	}

	public LinearLayout createInfoRow(String label, TextView value) {
		LinearLayout row = createVerticalLayout();
		row.setPadding(dp(12), dp(12), dp(12), dp(12));
		row.setBackground(createBackground(fieldColor, 14, 0));
		addWithBottomMargin(row, createText(label, 12f, secondaryTextColor, false), 5);
		addWithBottomMargin(row, value, 0);
		return row;
	}

	public void addSideBySide(LinearLayout row, View first, View second) {
		// Under 340 dp wide or with font scale above 1.25, the two views stack with 8 dp gaps.
		// Otherwise they split the width equally with 8 dp between them.
		if (context.getResources().getConfiguration().screenWidthDp < 340
				|| context.getResources().getConfiguration().fontScale > 1.25f) {
			addWithBottomMargin(row, first, 8);
			addWithBottomMargin(row, second, 8);
			return;
		}
		LinearLayout wrapper = createHorizontalLayout();
		wrapper.setGravity(Gravity.TOP);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		leftParams.setMarginEnd(dp(8));
		wrapper.addView(first, leftParams);
		addWeightedView(wrapper, second);
		addWithBottomMargin(row, wrapper, 8);
	}

	public void applyPressAnimation(View view) {
		// A value of 0 in themeValues[14] turns press animation off and also drops any default
		// animator the view had.
		if (theme.themeValues[14] == 0) {
			view.setStateListAnimator(null);
			return;
		}
		StateListAnimator animator = new StateListAnimator();
		// While enabled and pressed, the view shrinks to 97.8% over a 75 ms base duration. Every
		// other state returns it to full size over 135 ms, and both durations pass through
		// scaleAnimDuration.
		animator.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
				createPressAnimator(0.978f, 75L));
		animator.addState(new int[0], createPressAnimator(1f, 135L));
		view.setStateListAnimator(animator);
	}

	public String noteLabel() {
		String code = AppUtils.getLanguageCode(context);
		// Any language code other than zh or ja falls back to English.
		if ("zh".equals(code)) {
			return "备注";
		}
		if ("ja".equals(code)) {
			return "メモ";
		}
		return "Note";
	}

	public RippleDrawable createRipple(int fill, int radius, int stroke) {
		GradientDrawable drawableFill = createBackground(fill, radius, stroke);
		// On OLED, an accent-filled ripple becomes a diagonal gradient with fixed light and dark
		// stops around the accent.
		if (oled && fill == accentColor) {
			drawableFill.setOrientation(GradientDrawable.Orientation.TL_BR);
			drawableFill.setColors(new int[]{0xFFF0DFBB, accentColor, 0xFFCFAF76});
		}
		// Each ripple color has a partial alpha in its top byte (0x30, 0x26 or 0x16), so the fill
		// stays visible under the press effect.
		int rippleColor = oled ? (fill == accentColor ? 0x30211B12 : 0x30DFC28C) : dark ? 0x26FFFFFF : 0x16003333;
		return new RippleDrawable(ColorStateList.valueOf(rippleColor),
				drawableFill, createBackground(0xFFFFFFFF, radius, 0));
	}

	public LinearLayout createHorizontalLayout() {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		return row;
	}

	public ObjectAnimator createPressAnimator(float scale, long duration) {
		// A null target is allowed because a StateListAnimator sets its attached view as the
		// target.
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder((Object) null,
				PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, scale));
		animator.setDuration(theme.scaleAnimDuration((int) duration));
		animator.setInterpolator(new DecelerateInterpolator());
		return animator;
	}

	public LinearLayout createPageLayout() {
		LinearLayout page = createVerticalLayout();
		page.setBackgroundColor(pageColor);
		// Side padding grows on wide screens through horizontalInset and never drops below 16 dp.
		int padding = horizontalInset(16);
		page.setPadding(padding, dp(16), padding, dp(16));
		return page;
	}

	public ScrollView wrapInScroll(LinearLayout content) {
		ScrollView scroll = new ScrollView(context);
		// fillViewport stretches short content to full height, so the page color fills the screen.
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.setBackgroundColor(pageColor);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
		return scroll;
	}

	public void addSectionTitle(LinearLayout root, String value) {
		TextView title = createText(value, 16f, textColor, true);
		title.setAccessibilityHeading(true);
		title.setPadding(dp(2), dp(10), 0, dp(2));
		addWithBottomMargin(root, title, 8);
	}

	public GradientDrawable createBackground(int fill, int radiusDp, int strokeColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(dp(radiusDp));
		// A stroke color of 0 means no border, so fully transparent black cannot be used as a
		// stroke here.
		if (strokeColor != 0) {
			drawable.setStroke(dp(1), strokeColor);
		}
		return drawable;
	}
}
