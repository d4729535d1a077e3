/*
 * Builds an appearance editor screen with a header holding back and apply buttons, a live preview
 * panel, and a tabbed, scrollable list of choice rows, sliders, RGB colour pickers and switches.
 * Every control takes its starting value from lookStore.themeValues, an int array indexed through
 * ThemeConfig.zeroBased(n) for a setting number n. Each control gets a listener or dialog object
 * built with this activity and that setting number. onCreate reads the language, preferences and
 * the mini and left-edge flags, restores any saved state, lays out the page, then fills the
 * controls and the preview; onSaveInstanceState stores the same values so a recreated screen keeps
 * unapplied edits.
 */
package com.altenex.callguard;

import app.ui.AppUtils;
import app.ui.AppearanceTask;
import app.ui.BaseSecureActivity;
import app.ui.CallLookupSession;
import app.ui.ChoiceDialog;
import app.ui.ColorPickerConsumer;
import app.ui.DeferredAction;
import app.ui.DialogStyler;
import app.ui.ScaledFrameLayout;
import app.ui.SeekBarListener;
import app.ui.SliderValueConsumer;
import app.ui.ThemeConfig;
import app.ui.AppearanceSettings;
import app.ui.AppearanceToggleListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.stream.IntStream;

public final class AppearanceActivity extends BaseSecureActivity {
    public LinearLayout controlsPanel;
    public LinearLayout previewPanel;
    public LinearLayout actionButtons;
    public Button applyButton;
    public SharedPreferences prefs;
    public DialogStyler factory;
    public ScrollView controlsScroll;
    public AppearanceSettings lookStore;
    public LinearLayout tabBar;
    /**
     * Picks one segment of each "zh|ja|en" text bundle: 0 for Chinese, 1 for Japanese, 2 for
     * anything else.
     */
    public int languageIndex;
    /**
     * Tab shown in controlsPanel: 0 Theme, 1 Overlay, any other value the Motion tab; survives
     * recreation through the "tab" key.
     */
    public int selectedTab;
    /**
     * When true the preview's action column is placed before the info card instead of after it;
     * starts from the "left" preference.
     */
    public boolean leftEdge;
    /**
     * Read from the separate "routing" preferences file; in the preview it hides the note label
     * and the AI button.
     */
    public boolean mini;
    public boolean dirty;

    public final AppearanceTask onClickHandler = new AppearanceTask(this, 0);

    /**
     * spacingDp is passed on as the child's bottom margin, so it sets the gap below the view, not
     * above it.
     */
    public final void addToLayout(LinearLayout parent, View child, int spacingDp) {
        factory.addWithBottomMargin(parent, child, spacingDp);
    }

    /**
     * n is the setting number and opts a localized comma list; indices maps each display position
     * to the value stored for that setting.
     */
    public final void addChoiceRow(int n, String label, String opts) {
        // Accent choices are listed in display order; "Dynamic" (index 9) is only offered on Android 12 and later.
        String[] raw = localize(opts).split(",");
        // Display position i shows raw[accentOrder[i]]; for example position 2 shows raw[3],
        // listed as Nebula, and position 3 shows raw[6], Obsidian Gold.
        int[] accentOrder = {0, 1, 3, 6, 10, 11, 2, 4, 5, 7, 8, 9};
        int[] indices;
        if (n == 2) indices = Build.VERSION.SDK_INT >= 31
                ? accentOrder : java.util.Arrays.copyOf(accentOrder, 11);
        else indices = IntStream.range(0, raw.length).toArray();

        String[] opt = new String[indices.length];
        // If the stored value matches no entry in indices, current stays 0 and the first option is
        // shown; for example a stored 9 on a device below API 31.
        int current = 0;
        for (int i = 0; i < indices.length; i++) {
            opt[i] = raw[indices[i]];
            // Matches on the stored value, so current becomes a display position: a stored 6 gives
            // current 3 in the accent order.
            if (indices[i] == lookStore.themeValues[ThemeConfig.zeroBased(n)]) current = i;
        }
        TextView value = factory.createText(opt[current], 14, factory.accentColor, true);
        // The dialog receives the reordered labels, the current display position, the setting
        // number and the position-to-value mapping.
        View row = factory.createNavRow(localize(label), value,
                new ChoiceDialog(this, label, opt, current, n, indices));
        row.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        addToLayout(controlsPanel, row, 6);
    }

    /**
     * Rebuilds the preview with a second DialogStyler made from lookStore, so its colours come
     * from the edited theme rather than from the editor's own factory.
     */
    public final void buildPreview() {
        DialogStyler previewBuilder = new DialogStyler(this, lookStore);
        // Clearing first lets this method run again after each change without stacking duplicate
        // previews.
        previewPanel.removeAllViews();
        previewPanel.setBackground(previewBuilder.createBackground(
                previewBuilder.pageColor, 18, previewBuilder.strokeColor));
        previewPanel.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));

        android.widget.LinearLayout row = factory.createHorizontalLayout();
        android.widget.LinearLayout info = previewBuilder.createCard();
        info.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        TextView title = previewBuilder.createText("CallGuard Lite", 16,
                previewBuilder.textColor, true);
        factory.addWithBottomMargin(info, title, 4);
        TextView body = previewBuilder.createText(localize(
                "实时预览|プレビュー|Live preview"), 13,
                previewBuilder.secondaryTextColor, false);
        factory.addWithBottomMargin(info, body, 8);
        TextView button = previewBuilder.createButton(
                localize("播放动效|再生|Replay"), true,
                new AppearanceTask(this, 3));
        button.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        factory.addWithBottomMargin(info, button, 0);

        android.widget.LinearLayout actions = factory.createVerticalLayout();
        actions.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        // The note label appears only outside mini mode and while "overlay_label" is true, which
        // is the default.
        if (!mini && prefs.getBoolean("overlay_label", true)) {
            TextView noteLabel = previewBuilder.createText(
                    factory.noteLabel(), 11, Color.WHITE, false);
            noteLabel.setMaxLines(2);
            noteLabel.setEllipsize(TextUtils.TruncateAt.END);
            actions.addView(noteLabel);
        }
        for (String labelOrA : new String[]{"G", "AI"}) {
            // "G" is always added; "AI" is skipped in mini mode or when "ai_enabled" is false.
            if (labelOrA.equals("AI") && (mini || !prefs.getBoolean("ai_enabled", true))) continue;
            View actionBtn = CallLookupSession.createActionButton(
                    this, labelOrA, labelOrA);
            // The sample buttons are drawn but cannot be clicked or focused, so tapping the
            // preview never runs a lookup action.
            actionBtn.setClickable(false);
            actionBtn.setFocusable(false);
            actions.addView(actionBtn, new android.widget.LinearLayout.LayoutParams(
                    -1, dpToPx(52)));
        }
        actions.addView(previewBuilder.createText("⋮⋮", 20, Color.WHITE, false),
                new android.widget.LinearLayout.LayoutParams(-1, dpToPx(48)));
        // The sample buttons are only a preview, so they are hidden from accessibility services.
        actions.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        lookStore.applyButtonStyle(actions, lookStore.themeValues[19]);
        android.widget.LinearLayout.LayoutParams actionLp =
                new android.widget.LinearLayout.LayoutParams(dpToPx(lookStore.themeValues[18]), -2);
        // The action column is added before or after the card depending on leftEdge, so only one
        // of these two addView calls runs.
        if (leftEdge) row.addView(actions, actionLp);
        android.widget.LinearLayout.LayoutParams cardLp =
                new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
        cardLp.setMargins(dpToPx(5), 0, dpToPx(5), 0);
        row.addView(info, cardLp);
        if (!leftEdge) row.addView(actions, actionLp);

        ScaledFrameLayout frame = new ScaledFrameLayout(this, row);
        FrameLayout.LayoutParams rowLp =
                new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        frame.addView(row, rowLp);
        previewPanel.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Keeps a reference to the column just built; each rebuild replaces it.
        actionButtons = actions;
    }

    /**
     * Adds a value label above a slider whose range runs from ThemeConfig.extraValue(n) to
     * ThemeConfig.defaultStyle(n) and whose position is the stored value.
     */
    public final void addSliderRow(int n, String label, String unit) {
        TextView value = factory.createText("", 14, factory.textColor, true);
        addToLayout(controlsPanel, value, 0);

        SeekBar slider = new SeekBar(this);
        slider.setMinHeight(dpToPx(48));
        slider.setContentDescription(localize(label));
        // SeekBar.setMin needs API level 26 or later.
        slider.setMin(ThemeConfig.extraValue(n));
        slider.setMax(ThemeConfig.defaultStyle(n));
        slider.setProgress(lookStore.themeValues[ThemeConfig.zeroBased(n)]);
        SliderValueConsumer listener = new SliderValueConsumer(
                this, n, value, label, unit);
        // Running the consumer once with the starting progress fills the value label, which was
        // created empty, before any drag.
        listener.accept(slider.getProgress());
        ColorStateList tint = ColorStateList.valueOf(factory.accentColor);
        slider.setProgressTintList(tint);
        slider.setThumbTintList(tint);
        // Drags are forwarded through SeekBarListener to the same consumer used for the initial
        // label.
        slider.setOnSeekBarChangeListener(new SeekBarListener(this, listener));
        addToLayout(controlsPanel, slider, 4);
    }

    /**
     * Clears and refills both the tab bar and the controls for selectedTab; the closing reset
     * button is added on every tab.
     */
    public final void rebuildControls() {
        tabBar.removeAllViews();
        controlsPanel.removeAllViews();
        String[] names = {
                localize("应用主题|テーマ|Theme"),
                localize("悬浮窗|フロート|Overlay"),
                localize("动效触感|操作感|Motion")
        };
        // Each of the three tabs has weight 1 and width 0, so they share the bar equally; the
        // highlighted style and selected state both follow selectedTab.
        for (int i = 0; i < 3; i++) {
            Button tab = factory.createButton(names[i], selectedTab == i,
                    new DeferredAction(this, i, 0));
            tab.setPadding(dpToPx(2), dpToPx(4), dpToPx(2), dpToPx(4));
            tab.setSelected(selectedTab == i);
            android.widget.LinearLayout.LayoutParams tabLp =
                    new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
            tabLp.setMargins(dpToPx(2), dpToPx(6), dpToPx(2), dpToPx(3));
            tabBar.addView(tab, tabLp);
        }

        if (selectedTab == 0) {
            addChoiceRow(1, "明暗模式|表示モード|Mode",
                    "跟随系统,浅色,深色|システム,ライト,ダーク|System,Light,Dark");
            addChoiceRow(2, "主题色|テーマカラー|Accent",
                    "翡翠晨光,深海蓝,石墨灰,星云紫,日落橙,樱花粉,曜石黑金,冰川蓝,自定义,动态取色,月光银,勃艮第红|翡翠の朝,深海,グラファイト,星雲,夕焼け,桜,黒曜ゴールド,氷河,カスタム,ダイナミック,月光シルバー,ブルゴーニュ|Jade Dawn,Deep Sea,Graphite,Nebula,Sunset,Sakura,Obsidian Gold,Glacier,Custom,Dynamic,Moon Silver,Burgundy");
            // This combined button is offered only while themeValues[1] is 6, and it is hidden
            // once themeValues[0] is 2 and themeValues[4] is 8 together.
            if (lookStore.themeValues[1] == 6 && (
                    lookStore.themeValues[0] != 2 || lookStore.themeValues[4] != 8)) {
                addToLayout(controlsPanel, factory.createButton(localize(
                        "使用深色并让悬浮窗跟随主题|ダーク表示とテーマ連動を適用|Use dark mode and match overlay"), false,
                        new AppearanceTask(this, 4)), 6);
            }
            // Skipped when themeValues[1] is 6, where the combined button above may appear
            // instead, or when themeValues[4] is already 8.
            if (!(lookStore.themeValues[1] == 6 || lookStore.themeValues[4] == 8)) {
                addToLayout(controlsPanel, factory.createButton(localize(
                        "让悬浮窗跟随主题|テーマに合わせる|Match overlay to theme"), false,
                        new AppearanceTask(this, 5)), 6);
            }
            // The RGB picker for setting 3 appears only while themeValues[1] equals 8.
            if (lookStore.themeValues[1] == 8) addColorRow(3, "主题色|テーマカラー|Accent");
            addChoiceRow(4, "卡片圆角|カードの角|Card corners",
                    "经典,利落,圆润|標準,シャープ,丸型|Classic,Sharp,Round");
            addToLayout(controlsPanel, factory.createText(localize(
                    "主题色会自动调整明暗，保证文字清晰。|文字が読みやすいように色の明るさを調整します。|Accent brightness adapts for readable text."),
                    13, factory.secondaryTextColor, false), 10);
        } else if (selectedTab == 1) {
            addChoiceRow(5, "悬浮窗样式|スタイル|Style",
                    "经典圆角,极简胶囊,简洁侧栏,半透明磨砂,黑金商务,极光渐变,悬浮气泡,自定义,跟随应用|クラシック,カプセル,サイドバー,半透明,ブラックゴールド,オーロラ,バブル,カスタム,アプリに合わせる|Classic,Capsule,Sidebar,Frosted tint,Black gold,Aurora,Bubbles,Custom,Match app"
            );
            // The colour, border and corner controls for the overlay appear only while
            // themeValues[4] equals 7.
            if (lookStore.themeValues[4] == 7) {
                addColorRow(7, "背景|背景|Background");
                addColorRow(8, "主按钮|メインボタン|Main button");
                addColorRow(6, "图标颜色|アイコン色|Icon color");
                addSliderRow(11, "边框|枠線|Border", " dp");
                addColorRow(9, "边框颜色|枠の色|Border color");

                addSliderRow(10, "圆角|角丸|Corners", " dp");
            }
            addChoiceRow(14, "按钮标记|ボタン|Labels",
                    "文字,符号|文字,記号|Text,Symbols");
            // The last argument given to AppearanceToggleListener tells the two switches apart:
            // true for the mini switch, false for the left-edge switch.
            addSwitchRow("迷你悬浮窗|ミニ表示|Mini overlay", mini, true);
            addSwitchRow("靠左显示|左側に表示|Left edge", leftEdge, false);
            addSliderRow(19, "宽度|幅|Width", " dp");
            // The opacity slider is left out while themeValues[4] equals 6.
            if (lookStore.themeValues[4] != 6) addSliderRow(20, "背景不透明度|背景の不透明度|Opacity", "%");
            addSliderRow(12, "按钮间距|間隔|Spacing", " dp");
            addSliderRow(13, "按钮阴影|影|Shadow", " dp");
        } else {
            addChoiceRow(15, "动画速度|アニメーション|Speed",
                    "关闭,快速,标准,舒缓|オフ,速い,標準,ゆっくり|Off,Fast,Standard,Gentle");
            addChoiceRow(17, "悬浮窗入场|表示時|Entrance",
                    "无,淡入,侧滑,缩放|なし,フェード,スライド,ズーム|None,Fade,Slide,Zoom");
            addChoiceRow(18, "手动关闭时|手動で閉じる時|Manual dismissal",
                    "无,淡出,收回侧边|なし,フェード,スライド|None,Fade,Slide");

            addChoiceRow(16, "触感反馈|触覚フィードバック|Haptics",
                    "关闭,轻柔,标准,明显|オフ,軽め,標準,強め|Off,Light,Standard,Firm");
            addToLayout(controlsPanel, factory.createText(localize(
                    "动效和触感受系统设置及设备支持情况影响。|端末とシステム設定により異なります。|Effects depend on your device and system settings."),
                    13, factory.secondaryTextColor, false), 10);
        }

        Button reset = factory.createButton(localize(
                "重置外观预览|プレビューをリセット|Preview defaults"), false,
                new AppearanceTask(this, 6));

        addToLayout(controlsPanel, reset, 8);
    }

    /**
     * Splits the packed colour stored for target into three 0–255 channel sliders that share one
     * header label.
     */
    public final void addColorRow(int target, String title) {
        String channels = "RGB";
        LinearLayout card = factory.createPanel();

        TextView header = factory.createText("", 15, factory.textColor, true);
        addToLayout(card, header, 4);
        for (int i = 0; i < 3; i++) {
            // Gives shifts of 16, 8 and 0 for R, G and B.
            int shift = 16 - i * 8;
            LinearLayout line = factory.createHorizontalLayout();
            String label = channels.substring(i, i + 1);
            line.addView(factory.createText(label, 14, factory.secondaryTextColor, true));
            SeekBar slider = new SeekBar(this);
            slider.setMinHeight(dpToPx(48));
            slider.setMax(255);
            slider.setContentDescription(localize(title) + " " + label);
            // Shift binds tighter than &, so this reads (value >> shift) & 0xff; for 0x3366CC that
            // gives R 51, G 102, B 204, and any higher byte is ignored.
            slider.setProgress(lookStore.themeValues[ThemeConfig.zeroBased(target)] >> shift & 0xff);
            ColorPickerConsumer listener = new ColorPickerConsumer(
                    this, target, shift, header, title);
            // The first call fills the header, which starts empty, with the current colour before
            // any slider moves.
            listener.accept(slider.getProgress());
            ColorStateList tone = ColorStateList.valueOf(factory.accentColor);
            slider.setProgressTintList(tone);
            slider.setThumbTintList(tone);
            slider.setOnSeekBarChangeListener(new SeekBarListener(this, listener));
            factory.addWeightedView(line, slider);
            addToLayout(card, line, 0);
        }
        addToLayout(controlsPanel, card, 8);
    }

    /**
     * on sets the switch's starting state; miniLayout is passed only to the listener.
     */
    public final void addSwitchRow(String label, boolean on, boolean miniLayout) {
        Switch toggle = new Switch(this);
        toggle.setText(localize(label));
        toggle.setChecked(on);
        factory.tintToggle(toggle);
        toggle.setTextColor(factory.textColor);
        toggle.setMinimumHeight(dpToPx(48));
        toggle.setOnCheckedChangeListener(new AppearanceToggleListener(this, miniLayout));
        addToLayout(controlsPanel, toggle, 2);
    }

    public final String localize(String bundle) {
        // A limit of -1 keeps trailing empty segments, so "a|b|" still gives three parts; a bundle
        // with fewer than languageIndex + 1 parts throws ArrayIndexOutOfBoundsException.
        return bundle.split("\\|", -1)[languageIndex];
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String language = AppUtils.getLanguageCode(this);
        // A null language code also falls through to 2, because "zh".equals(null) is false.
        languageIndex = "zh".equals(language) ? 0 : "ja".equals(language) ? 1 : 2;
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        lookStore = new AppearanceSettings(AppearanceActivity.this);
        leftEdge = prefs.getBoolean("left", false);
        mini = getSharedPreferences("routing", Context.MODE_PRIVATE).getBoolean("mini", false);
        // Saved state overrides the values just read from preferences.
        if (savedInstanceState != null) {
            int[] prev = savedInstanceState.getIntArray("look");
            // The saved array is copied into the existing themeValues array only when the lengths
            // match; otherwise the values lookStore loaded stay in place.
            if (prev != null && prev.length == lookStore.themeValues.length)
                System.arraycopy(prev, 0, lookStore.themeValues, 0, prev.length);
            leftEdge = savedInstanceState.getBoolean("left");
            mini = savedInstanceState.getBoolean("mini");
            selectedTab = savedInstanceState.getInt("tab");
        }
        factory = new DialogStyler(this);
        LinearLayout page = factory.createPageLayout();
        page.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(6));

        android.widget.LinearLayout header = factory.createHorizontalLayout();
        Button close = factory.createButton("‹", false,
                new AppearanceTask(this, 1));
        close.setTextSize(24);
        close.setPadding(0, 0, 0, 0);
        // The back button's content description is localized through AppUtils rather than through
        // a "|" bundle.
        close.setContentDescription(AppUtils.localize(factory.context, "返回"));
        header.addView(close, new android.widget.LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        // Compact screens get the short title; others get the longer one from AppUtils.
        TextView heading = factory.createText(factory.isCompactScreen()
                ? localize("外观|外観|Appearance")
                : AppUtils.localize(factory.context, "外观与个性化"), 18, factory.textColor, true);
        heading.setPadding(dpToPx(8), 0, dpToPx(4), 0);
        factory.addWeightedView(header, heading);
        applyButton = factory.createButton(localize("应用|適用|Apply"), true,
                new AppearanceTask(this, 2));
        header.addView(applyButton);
        addToLayout(page, header, 6);

        previewPanel = factory.createVerticalLayout();
        LinearLayout controls = factory.createVerticalLayout();
        tabBar = factory.createHorizontalLayout();
        addToLayout(controls, tabBar, 10);
        controlsPanel = factory.createVerticalLayout();
        controlsScroll = factory.wrapInScroll(controlsPanel);
        controls.addView(controlsScroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Narrow screens stack the preview above the controls; wide or short landscape
        // screens place them side by side.
        Configuration cfg = getResources().getConfiguration();
        // For example, 360×640 dp stacks the preview above the controls; 640×360 dp and 560×400 dp
        // both use the side-by-side layout.
        if (cfg.screenWidthDp < 600 && (cfg.screenHeightDp >= 460
                || cfg.screenWidthDp <= cfg.screenHeightDp)) {
            // On a 640 dp tall screen the preview gets min(224, 213) = 213 dp; taller screens stop
            // at 224 dp.
            int previewHeight = Math.min(224, cfg.screenHeightDp / 3);
            page.addView(previewPanel, new LinearLayout.LayoutParams(-1, dpToPx(previewHeight)));
            page.addView(controls, new LinearLayout.LayoutParams(-1, 0, 1f));
        } else {
            android.widget.LinearLayout split = factory.createHorizontalLayout();
            // Weights 0.88 and 1.12 give the preview 44% of the width and the controls 56%.
            split.addView(previewPanel, new android.widget.LinearLayout.LayoutParams(0, -1, 0.88f));
            split.addView(controls, new android.widget.LinearLayout.LayoutParams(0, -1, 1.12f));
            page.addView(split, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        setContentView(page);

        // Each builder clears its own container first, so both can be called again later to
        // refresh the screen.
        rebuildControls();
        buildPreview();
    }

    @Override public final void onSaveInstanceState(Bundle state) {
        // The clone gives the bundle a snapshot that later edits to themeValues cannot change.
        state.putIntArray("look", lookStore.themeValues.clone());
        // These keys match the ones onCreate reads when it restores state.
        state.putInt("tab", selectedTab);
        state.putBoolean("left", leftEdge);
        state.putBoolean("mini", mini);
        super.onSaveInstanceState(state);
    }
}
