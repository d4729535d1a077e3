/*
 * Builds and runs the main screen of a call-lookup app. It is a three-tab host for home, history
 * and settings, and selectTab swaps the pages inside contentHost. The home page is built in
 * onCreate, while the history view and settings page are built on their first visit, so many
 * refresh methods check their view fields for null. refreshStatus, refreshSummaries and
 * applyOverlayLayout recompute status text, permission bits, summaries and the overlay preview
 * from several SharedPreferences files and system services. They run on resume, on tab changes and
 * after permission or activity results. Buttons and dialogs pass their actions to small listener
 * and task objects that receive this activity and a numeric code.
 */
package com.altenex.callguard;

import app.ui.ActivityTask;
import app.ui.AppUtils;
import app.ui.AppearanceSettings;
import app.ui.BaseSecureActivity;
import app.ui.CallHistoryView;
import app.ui.CallLookupSession;
import app.ui.ConfirmDialogListener;
import app.ui.DeferredAction;
import app.ui.DialogActionTask;
import app.ui.DialogCancelListener;
import app.ui.DialogStyler;
import app.ui.DismissAndRunTask;
import app.ui.ExpandToggleListener;
import app.ui.HistoryPrefsListener;
import app.ui.LanguageChoiceListener;
import app.ui.MainActionRunnable;
import app.ui.MainMenuAction;
import app.ui.ActionTask;
import app.ui.PermissionSection;
import app.ui.PrefSliderListener;
import app.ui.PrivacyToggleListener;
import app.ui.SearchTemplateListener;
import app.ui.SettingActionListener;
import app.ui.SettingToggleListener;
import app.ui.MainSwitchListener;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * dpToPx, pickLocalized and maskValue are called here but not defined in this class, so they come
 * from BaseSecureActivity or its supertypes. Tab, history and guide state survive recreation
 * through onSaveInstanceState and are read back in onCreate.
 */
public final class MainActivity extends BaseSecureActivity {
    /**
     * When a request with code 720 or 721 returns RESULT_OK, onActivityResult calls recreate() and
     * rebuilds the whole UI instead of refreshing the status.
     */
    private static final int RECREATE_REQUEST_FIRST = 720;
    private static final int RECREATE_REQUEST_SECOND = 721;
    /**
     * Request code for the call-screening role request. onActivityResult has no special case for
     * it, so a result only runs refreshStatus, which picks up the new role state.
     */
    private static final int REQUEST_ROLE = 1;
    /**
     * Guide steps 0 to 3 use request codes 710 to 713. Both result callbacks subtract this base to
     * get the step, so 712 becomes step 2 for onGuideResult.
     */
    private static final int GUIDE_REQUEST_BASE = 710;

    public Switch leftSwitch;
    public AlertDialog dialog;
    public TextView statusView;
    public TextView statusText;
    public TextView permissionSummary;
    public TextView smartQuerySummary;
    public Switch hideRecentsSwitch;
    /**
     * True only while onResume sets leftSwitch from preferences. A change listener can use this
     * window to tell a programmatic update from a user tap.
     */
    public boolean syncingLeft;
    /**
     * True only while syncHideRecentsSwitch moves the switch from code, for the same reason as
     * syncingLeft.
     */
    public boolean syncingHideRecents;
    public TextView realMsView;
    public TextView googleMsView;
    public TextView compatView;
    public LinearLayout recentCard;
    public TextView lastCallNumberView;
    public TextView lastCallTimeView;
    public ScrollView homePage;
    public ScrollView settingsPage;
    public FrameLayout contentHost;
    public FrameLayout previewContainer;
    public LinearLayout overlayCard;
    public Button aiButton;
    public TextView languageView;
    public TextView overlayLabel;
    public TextView themeView;
    public TextView overlaySummary;
    public TextView retentionSummary;
    public TextView advancedSummary;
    public TextView browserHint;
    /**
     * Tab buttons in index order home, history, settings. onCreate fills all three, and selectTab
     * restyles every one on each call.
     */
    public final Button[] tabButtons = new Button[3];
    /**
     * Stays null until tab 1 is first selected, which is why onResume, onSaveInstanceState and
     * selectTab check it before use.
     */
    public CallHistoryView historyController;
    /**
     * History view state waiting to be used. onCreate restores it, selectTab hands it to the new
     * CallHistoryView and clears it, and onSaveInstanceState saves it again unchanged if the view
     * was never built.
     */
    public Bundle historyState;
    /**
     * Bit mask of guide steps whose result has arrived; onGuideResult sets bit 1 << step for each
     * one.
     */
    public int guideAttempts;
    public int currentTab;
    /**
     * Guide step that is waiting for a result, or -1 when none is. onGuideResult ignores results
     * for any other step.
     */
    public int pendingGuide = -1;
    public boolean guideActive;
    public boolean resumed;
    public String lastNumber = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * onPause removes this runnable from mainHandler, so a queued refresh does not run while the
     * activity is paused.
     */
    public final MainActionRunnable pendingRefresh = new MainActionRunnable(this, 1);
    /**
     * Registered on the "local" preference file in onResume and unregistered in onPause, so it
     * only hears changes while the screen is in the foreground.
     */
    public final HistoryPrefsListener prefsListener = new HistoryPrefsListener(this);
    public DialogStyler ui;
    /**
     * Permission rows keyed by bit value. refreshStatus stores the granted mask here and calls
     * refresh() only when that mask changes.
     */
    public PermissionSection statusRow;
    public Button guideButton;

    /**
     * Asks the system for the call-screening role with request code 1. If RoleManager is missing,
     * the role is unavailable, or any step throws a RuntimeException (including the activity
     * start), the user sees a long toast instead.
     */
    public static void requestScreeningRole(MainActivity activity) {
        try {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQUEST_ROLE);
                return;
            }
        } catch (RuntimeException ignored) {}
        Toast.makeText(activity, AppUtils.localize(activity, "系统不支持来电筛查角色"), Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the runtime permission dialog (request code 3) while shouldRequestPermission allows it.
     * Otherwise it opens this app's details page in system settings, where the permission can
     * still be granted by hand. Code 3 is outside the guide range, so the result only refreshes
     * status.
     */
    public static void requestPhoneStatePermission(MainActivity activity) {
        if (activity.shouldRequestPermission(Manifest.permission.READ_PHONE_STATE, "asked_phone")) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 3);
        } else {
            activity.startSafely(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        // The timestamp is taken before super.onCreate, so the startup metric sent at the end also
        // covers base-class setup, page building and the first selectTab.
        long started = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        ui = new DialogStyler(this);
        LinearLayout root = ui.createPageLayout();
        // Guide state is restored before any UI is built. Keys and defaults match
        // onSaveInstanceState, and pendingGuide defaults to -1 (no step pending).
        if (savedInstanceState != null) {
            guideActive = savedInstanceState.getBoolean("guide_active");
            guideAttempts = savedInstanceState.getInt("guide_attempted");
            pendingGuide = savedInstanceState.getInt("guide_pending", -1);
        }
        homePage = ui.wrapInScroll(root);
        LinearLayout top = ui.createHorizontalLayout();
        View logo = ui.createLogo();
        top.addView(logo, new LinearLayout.LayoutParams(dpToPx(42), dpToPx(42)));
        LinearLayout titleBox = ui.createVerticalLayout();
        titleBox.setPadding(dpToPx(10), 0, 0, 0);
        ui.addWithBottomMargin(titleBox, ui.createText("CallGuard Lite", 24, ui.textColor, true), 2);
        ui.addWithBottomMargin(titleBox, ui.createText(AppUtils.localize(this, "陌生来电助手") + " · V1.1.0", 12, ui.secondaryTextColor, false), 0);
        DialogStyler.addWeightedView(top, titleBox);
        ui.addWithBottomMargin(root, top, 14);
        int logoAnimMillis = ui.theme.scaleAnimDuration(240);
        // The logo fades in only on a fresh start and only when the theme's scaled duration is
        // positive. With a 240 ms base it goes from 35% to full opacity; it is skipped on
        // recreation and when animations scale to zero.
        if (savedInstanceState == null && logoAnimMillis > 0) {
            logo.setAlpha(0.35f);
            logo.animate().alpha(1f).setDuration(logoAnimMillis).start();
        }
        LinearLayout status = ui.createCard();
        LinearLayout header = ui.createHorizontalLayout();
        header.setMinimumHeight(dpToPx(48));
        statusView = ui.createText("", 18, ui.textColor, true);
        DialogStyler.addWeightedView(header, statusView);
        TextView expandIcon = ui.createText("⌄", 18, ui.secondaryTextColor, false);
        expandIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(expandIcon);
        ui.addWithBottomMargin(status, header, 0);
        LinearLayout testResult = ui.createVerticalLayout();
        ui.addWithBottomMargin(testResult, ui.createText(AppUtils.localize(this, "正常放行来电，按需查询号码。"), 13, ui.secondaryTextColor, false), 10);
        realMsView = ui.createText("", 17, ui.textColor, true);
        googleMsView = ui.createText("", 17, ui.textColor, true);
        ui.addSideBySide(testResult, ui.createInfoRow(AppUtils.localize(this, "最近真实响应"), realMsView), ui.createInfoRow(AppUtils.localize(this, "最近 Google 跳转"), googleMsView));
        // The latency details start hidden. Tapping the focusable header hands testResult, the
        // arrow icon and the header to ExpandToggleListener.
        testResult.setVisibility(View.GONE);
        ui.addWithBottomMargin(status, testResult, 0);
        header.setFocusable(true);
        header.setOnClickListener(new ExpandToggleListener(this, testResult, expandIcon, header, 0));
        browserHint = ui.createText("", 12, ui.trackColor, false);
        ui.addWithBottomMargin(status, browserHint, 0);
        ui.addWithBottomMargin(root, status, 10);
        // Row ids 1, 4, 2 and 8 are the same bits that showSelfCheck reads from permissionMask: 1
        // for the role, 4 for overlay, 8 for phone state, with 2 left for notifications. The
        // display order differs from the bit order.
        statusRow = new PermissionSection(ui);
        statusRow.addRow(1, "来电识别", new MainMenuAction(this, 21));
        statusRow.addRow(4, "悬浮窗", new MainMenuAction(this, 22));
        statusRow.addRow(2, "通知", new MainMenuAction(this, 23));
        statusRow.addRow(8, "电话状态（可选）", new MainMenuAction(this, 24));
        // refreshStatus hides this button once all four permission bits are granted.
        guideButton = ui.createButton(AppUtils.localize(this, "快速授权引导"), true, new MainMenuAction(this, 25));
        ui.addWithBottomMargin(root, guideButton, 8);

        recentCard = ui.createPanel();
        ui.addWithBottomMargin(recentCard, ui.createText(AppUtils.localize(this, "最近来电"), 13, ui.secondaryTextColor, true), 4);
        lastCallNumberView = ui.createText("", 24, ui.textColor, true);
        ui.addWithBottomMargin(recentCard, lastCallNumberView, 3);
        lastCallTimeView = ui.createText("", 12, ui.secondaryTextColor, false);
        ui.addWithBottomMargin(recentCard, lastCallTimeView, 8);
        ui.addSideBySide(recentCard, ui.createButton(AppUtils.localize(this, "Google 查询"), true, new MainMenuAction(this, 26)),
                ui.createButton(AppUtils.localize(this, "查询详情"), false, new MainMenuAction(this, 27)));
        ui.addWithBottomMargin(root, recentCard, 8);
        // Hidden until refreshRecentCall finds a stored number and hide_home is off.
        recentCard.setVisibility(View.GONE);

        ui.addSectionTitle(root, AppUtils.localize(this, "快速操作"));
        ui.addSideBySide(root,
                ui.createTwoLineButton(R.drawable.ic_action_search, AppUtils.localize(this, "手动查询"), AppUtils.localize(this, "输入号码开始查询"), new MainMenuAction(this, 28)),
                ui.createTwoLineButton(R.drawable.ic_nav_history, AppUtils.localize(this, "历史记录"), AppUtils.localize(this, "查看本地来电与备注"), new MainActionRunnable(this, 0)));
        ui.addSideBySide(root,
                ui.createTwoLineButton(R.drawable.ic_action_phone, AppUtils.localize(this, "模拟来电"), AppUtils.localize(this, "测试侧边快捷入口"), new MainMenuAction(this, 18)),
                ui.createTwoLineButton(R.drawable.ic_action_health, AppUtils.localize(this, "一键自检"), AppUtils.localize(this, "状态、速度与日志"), new MainMenuAction(this, 8)));

        ui.addSectionTitle(root, pickLocalized("运行设置", "動作設定", "Operation"));
        // The permission rows were created above, but their root view is added here under the
        // operation section, after the quick actions.
        ui.addWithBottomMargin(root, statusRow.root, 8);
        LinearLayout runtimeCard = ui.createPanel();
        runtimeCard.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        compatView = ui.createText("", 13, ui.accentColor, true);
        ui.addWithBottomMargin(runtimeCard, ui.createNavRow(AppUtils.localize(this, "兼容模式"), compatView, new MainMenuAction(this, 20)), 0);
        ui.addDivider(runtimeCard);
        statusText = ui.createText("", 12, ui.secondaryTextColor, false);
        ui.addWithBottomMargin(runtimeCard, ui.createNavRow(AppUtils.localize(this, "智能自动查询"), statusText, new MainMenuAction(this, 11)), 0);
        ui.addWithBottomMargin(root, runtimeCard, 8);
        ui.addWithBottomMargin(root, ui.createText(AppUtils.localize(this, "仅本地保存 · 无联网权限"), 12, ui.secondaryTextColor, false), 0);
        LinearLayout finalRoot = ui.createVerticalLayout();
        finalRoot.setBackgroundColor(ui.pageColor);
        contentHost = new FrameLayout(this);
        // Height 0 with weight 1 lets the page host take all space left above the divider and the
        // tab bar.
        finalRoot.addView(contentHost, new LinearLayout.LayoutParams(-1, 0, 1));
        ui.addDivider(finalRoot);
        LinearLayout tabBar = ui.createHorizontalLayout();
        tabBar.setBackgroundColor(ui.cardColor);
        tabBar.setPadding(ui.horizontalInset(6), dpToPx(4), ui.horizontalInset(6), dpToPx(4));
        String[] labels = {AppUtils.localize(this, "首页"), AppUtils.localize(this, "记录"), AppUtils.localize(this, "设置")};
        int[] icons = {R.drawable.ic_nav_home, R.drawable.ic_nav_history, R.drawable.ic_nav_settings};
        for (int tab = 0; tab < 3; tab++) {
            // Each tab button carries its own index through DeferredAction.
            Button tabButton = ui.createButton(labels[tab], false, new DeferredAction(this, tab, 2));
            tabButton.setTextSize(12);
            tabButton.setMinHeight(ui.dp(58f));
            tabButton.setMinimumHeight(ui.dp(58f));
            tabButton.setPadding(ui.dp(4f), ui.dp(6f), ui.dp(4f), ui.dp(6f));
            // mutate() gives each button its own drawable state, so the per-tab tint set in
            // selectTab does not spread to other uses of the same icon resource.
            Drawable icon = ui.context.getDrawable(icons[tab]).mutate();
            icon.setBounds(0, 0, ui.dp(22f), ui.dp(22f));
            tabButton.setCompoundDrawables(null, icon, null, null);
            tabButton.setCompoundDrawablePadding(ui.dp(2f));
            tabButtons[tab] = tabButton;
            DialogStyler.addWeightedView(tabBar, tabButton);
        }
        ui.addWithBottomMargin(finalRoot, tabBar, 0);
        setContentView(finalRoot);
        // The saved history bundle is kept only to seed the history view if the restored or later
        // selected tab is 1.
        historyState = savedInstanceState == null ? null : savedInstanceState.getBundle("history_state");
        // Runs after the tab bar is filled because selectTab restyles every entry of tabButtons.
        // An unknown saved index falls back to 0 inside selectTab.
        selectTab(savedInstanceState == null ? 0 : savedInstanceState.getInt("selected_tab", 0));
        long startupElapsed = SystemClock.elapsedRealtime() - started;
        Context appContext = getApplicationContext().getApplicationContext();
        // The startup metric is written on the background executor, so it does not add to the time
        // it measures or block the UI thread.
        CallLookupSession.logExecutor.execute(new ActionTask(appContext, "startup_ms", startupElapsed, 1));
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // A confirmed hide-from-recents setting is applied again on each resume. If the system
        // refuses, the preference is turned off and the switch unchecked, so the saved setting
        // never claims a state the task does not have.
        if (prefs().getBoolean("hide_recents", false) && prefs().getBoolean("recents_confirmed", false) && !setExcludeFromRecents(true)) {
            prefs().edit().putBoolean("hide_recents", false).apply();
            syncHideRecentsSwitch(false);
        }
        // Registration is paired with the unregister call in onPause.
        getSharedPreferences("local", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener);
        refreshStatus();
        // leftSwitch exists only after the settings page is built. The guard flag stays raised
        // only for this setChecked call.
        if (leftSwitch != null) {
            syncingLeft = true;
            leftSwitch.setChecked(prefs().getBoolean("left", false));
            syncingLeft = false;
        }
        refreshOverlayPreview();
        // Only the visible tab is refreshed; the others are refreshed by selectTab when the user
        // switches to them.
        if (currentTab == 0) refreshRecentCall();
        if (currentTab == 1 && historyController != null) historyController.reload();
        // Onboarding opens only when no guide is running, the seen flag is unset and the tracked
        // dialog is not already showing. Without the last check, each resume would stack another
        // copy.
        if (!guideActive && !getSharedPreferences("onboarding", MODE_PRIVATE).getBoolean("seen", false) && (dialog == null || !dialog.isShowing())) {
            showOnboardingDialog();
        }
        // After the synchronous refreshes above, one more refresh is queued to run later on the UI
        // thread.
        scheduleRefresh();
    }

    @Override public final void onPause() {
        resumed = false;
        getSharedPreferences("local", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener);
        // Only pendingRefresh is removed; other runnables queued on mainHandler are left in place.
        mainHandler.removeCallbacks(pendingRefresh);
        super.onPause();
    }

    @Override public final void onDestroy() {
        if (dialog != null) {
            // Dismissing here keeps the onboarding dialog's window from outliving the activity;
            // the field is cleared so nothing reuses it.
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected_tab", currentTab);
        // A live history view saves fresh state. Otherwise the untouched bundle from the last
        // restore is passed on, so a history tab never visited keeps its state through repeated
        // recreations.
        if (historyController != null) {
            outState.putBundle("history_state", historyController.saveState());
        } else if (historyState != null) {
            outState.putBundle("history_state", historyState);
        }
        outState.putBoolean("guide_active", guideActive);
        outState.putInt("guide_attempted", guideAttempts);
        outState.putInt("guide_pending", pendingGuide);
        super.onSaveInstanceState(outState);
    }

    public final void scheduleRefresh() {
        // View.post defers the refresh to a later turn of the UI thread instead of running it
        // inside the current callback.
        getWindow().getDecorView().post(new MainMenuAction(this, 17));
    }

    public final void addSwitchRow(LinearLayout parent, String title, String description, String key, boolean defaultValue) {
        Switch option = new Switch(this);
        ui.tintToggle(option);
        option.setText(AppUtils.localize(this, title));
        option.setTextColor(ui.textColor);
        option.setTextSize(15);
        option.setMinHeight(dpToPx(52));
        option.setPadding(0, dpToPx(6), 0, dpToPx(6));
        option.setChecked(prefs().getBoolean(key, defaultValue));
        // Keeps a reference to the "left" switch only, because onResume syncs it from preferences.
        if ("left".equals(key)) {
            leftSwitch = option;
        }
        // The listener gets the preference key; the switch's starting state comes from the
        // "settings" file with the given default.
        option.setOnCheckedChangeListener(new SettingToggleListener(this, key));
        ui.addWithBottomMargin(parent, option, 0);
        // A null description adds the switch with no caption line.
        if (description != null) {
            ui.addWithBottomMargin(parent, ui.createText(AppUtils.localize(this, description), 12, ui.secondaryTextColor, false), 9);
        }
    }

    public final void addPrivacySwitch(LinearLayout parent, String key, String text) {
        Switch option = new Switch(this);
        ui.tintToggle(option);
        // The text is used as given, not passed through AppUtils.localize, so callers pass
        // already-localized strings from pickLocalized.
        option.setText(text);
        option.setTextColor(ui.textColor);
        option.setMinHeight(dpToPx(52));
        option.setChecked(prefs().getBoolean(key, false));
        // These switches use a click listener that receives the switch itself, rather than a
        // checked-change listener; every privacy key defaults to false.
        option.setOnClickListener(new SettingActionListener(this, key, option));
        ui.addWithBottomMargin(parent, option, 2);
    }

    public final void addSliderRow(LinearLayout parent, String label, String key, int def, int min, int max, String suffix) {
        // The stored value is clamped into [min, max]. For example, a stored overlay_width of 30
        // with range 56..96 shows as 56.
        int value = Math.max(min, Math.min(max, prefs().getInt(key, def)));
        TextView text = ui.createText(getString(R.string.format_slider,
                AppUtils.localize(this, label), value, suffix), 14, ui.textColor, false);
        ui.addWithBottomMargin(parent, text, 0);
        SeekBar seek = new SeekBar(this);
        // A SeekBar starts at 0, so its range is shifted by min. For overlay_alpha (45..100,
        // default 94) the max is 55 and the progress is 49; the listener gets min to add it back.
        seek.setMax(max - min);
        seek.setProgress(value - min);
        seek.setMinHeight(dpToPx(48));
        seek.setContentDescription(AppUtils.localize(this, label));
        ui.addWithBottomMargin(parent, seek, 8);
        seek.setOnSeekBarChangeListener(new PrefSliderListener(this, text, label, min, suffix, key));
    }

    public final void applyHideRecents(boolean hide) {
        // On failure the switch goes back to the stored preference, undoing the user's tap;
        // setExcludeFromRecents has already shown its own toast.
        if (!setExcludeFromRecents(hide)) {
            syncHideRecentsSwitch(prefs().getBoolean("hide_recents", false));
            return;
        }
        // recents_confirmed is set only after a successful change. onResume needs it before
        // applying the setting again on later launches.
        prefs().edit().putBoolean("hide_recents", hide).putBoolean("recents_confirmed", true).apply();
        syncHideRecentsSwitch(hide);
        Toast.makeText(this, AppUtils.localize(this, hide ? "已隐藏最近任务卡片" : "已恢复最近任务卡片"), Toast.LENGTH_SHORT).show();
    }

    public final void onGuideResult(int step) {
        // Results count only while a guide is active and only for the step being waited on.
        // Clearing pendingGuide makes a repeated or late result for the same step a no-op.
        if (guideActive && pendingGuide == step) {
            pendingGuide = -1;
            // Records the step as attempted; for example, step 2 ORs in 4, so a mask of 1 becomes
            // 5.
            guideAttempts = 1 << step | guideAttempts;
            scheduleRefresh();
        }
    }

    public final int permissionMask() {
        RoleManager roleManager = getSystemService(RoleManager.class);
        // Notifications count as granted when either the standard or the backup channel is usable.
        return AppUtils.packFlags(roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING),
                CallLookupSession.isNotificationChannelUsable(this, false) || CallLookupSession.isNotificationChannelUsable(this, true),
                Settings.canDrawOverlays(this),
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    public final void refreshStatus() {
        // Returns early while statusView is unset, so calls made before the home page exists do
        // nothing.
        if (statusView == null) return;
        RoleManager roleManager = getSystemService(RoleManager.class);
        boolean role = roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        // Without the screening role, an active lookup session is
        // ended, so no session keeps running without the role.
        if (!role) {
            CallLookupSession session = ((CallGuardApplication) getApplicationContext()).state;
            if (session.context != null) {
                session.endSession();
            }
        }
        boolean overlayGranted = Settings.canDrawOverlays(this);
        boolean standardNotifyReady = CallLookupSession.isNotificationChannelUsable(this, false);
        boolean phoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean enabled = prefs().getBoolean("enabled", true);
        boolean overlayPromptReady = overlayGranted && prefs().getBoolean("overlay_enabled", true);
        boolean notifyReady = standardNotifyReady || CallLookupSession.isNotificationChannelUsable(this, true);
        String stateText;
        // The checks run in priority order: disabled, then missing role, then no prompt path
        // (overlay off or ungranted and no usable notification channel), and only then ready.
        if (!enabled) {
            stateText = "来电查询已关闭";
        } else if (!role) {
            stateText = "需要来电识别授权";
        } else if (!overlayPromptReady && !notifyReady) {
            stateText = "查询提示不可用";
        } else {
            stateText = "来电识别已就绪";
        }
        statusView.setText(AppUtils.localize(this, stateText));
        // Green only for the ready state. Other states show the warning color while lookups are
        // enabled and the secondary color when they are switched off.
        statusView.setTextColor("来电识别已就绪".equals(stateText) ? ui.highlightColor : (enabled ? ui.trackColor : ui.secondaryTextColor));
        realMsView.setText(AppUtils.formatLatency(this, "real_ms"));
        googleMsView.setText(AppUtils.formatLatency(this, "google_ms"));
        // The overlay bit here uses the raw permission, not overlay_enabled, so the rows show
        // permission grants rather than the user's overlay preference.
        int mask = AppUtils.packFlags(role, standardNotifyReady || CallLookupSession.isNotificationChannelUsable(this, true), overlayGranted, phoneState);
        int grantedMask = mask & 0b1111;
        // statusRow is rebuilt only when the granted bits change, and it collapses when all four
        // are granted. Partial grants leave the expanded state as the user set it.
        if (grantedMask != statusRow.grantedMask) {
            if (grantedMask == 0b1111) {
                statusRow.expanded = false;
            }
            statusRow.grantedMask = grantedMask;
            statusRow.refresh();
        }
        guideButton.setVisibility(mask == 0b1111 ? View.GONE : View.VISIBLE);
        compatView.setText(AppUtils.localize(this, AppUtils.getCompatibilityModeLabel(AppUtils.getCompatibilityMode(this))));
        refreshSummaries();
        // A search intent for a probe number is built only to see whether any activity can resolve
        // it; a null result shows the no-browser hint.
        boolean browser = QueryActivity.buildSearchIntent("123").resolveActivity(getPackageManager()) != null;
        browserHint.setText(AppUtils.localize(this, "未找到浏览器"));
        browserHint.setVisibility(browser ? View.GONE : View.VISIBLE);
    }

    public final void refreshRecentCall() {
        if (recentCard == null) return;
        // Cleared first, so a disabled or empty history leaves lastNumber empty and hides the
        // card.
        lastNumber = "";
        JSONObject cached = null;
        if (prefs().getBoolean("history", true)) {
            JSONArray history = AppUtils.getRecentHistory(this);
            for (int index = 0; index < history.length(); index++) {
                JSONObject candidate = history.optJSONObject(index);
                // Keeps the entry with the largest "time". An entry without a time counts as 0,
                // and on equal times the earlier array entry wins.
                if (candidate != null && (cached == null || candidate.optLong("time") > cached.optLong("time"))) {
                    cached = candidate;
                }
            }
        }
        // cached is non-null whenever lastNumber is non-empty below, so the time lookup in that
        // branch cannot see a null entry.
        if (cached != null) lastNumber = AppUtils.normalizePhoneNumber(cached.optString("number"));
        // hide_home only hides the card; the number and time text below are still updated.
        boolean visible = !lastNumber.isEmpty() && !prefs().getBoolean("hide_home", false);
        recentCard.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!lastNumber.isEmpty()) {
            lastCallNumberView.setText(maskValue(lastNumber));
            // With hide_notes on, the note is empty, so only the formatted time is shown.
            String note = prefs().getBoolean("hide_notes", false) ? "" : AppUtils.getLabel(this, lastNumber);
            String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(cached.optLong("time")));
            lastCallTimeView.setText(note.isEmpty() ? time : getString(R.string.format_permission_header, time, note));
        }
    }

    public final void showLanguageDialog() {
        // values and labels are matched by index, so the listener can map the chosen row back to a
        // language code.
        String[] values = {"system", "zh", "ja", "en"};
        String[] labels = {AppUtils.localize(this, "跟随系统"), "简体中文", "日本語", "English"};
        DialogStyler.createDialogBuilder(this)
                .setItems(labels, new LanguageChoiceListener(this, values, 0)).show();
    }

    public final void showSmartQueryDialog() {
        // The switches and radio group in this dialog read and write the "routing" preference
        // file, not the "settings" file used by prefs().
        SharedPreferences options = getSharedPreferences("routing", MODE_PRIVATE);
        LinearLayout panel = ui.createVerticalLayout();
        panel.setPadding(dpToPx(16), dpToPx(6), dpToPx(16), dpToPx(6));

        Switch autoQuery = new Switch(this);
        ui.tintToggle(autoQuery);
        autoQuery.setText(AppUtils.localize(this, "仅桌面自动查询"));
        autoQuery.setTextColor(ui.textColor);
        autoQuery.setMinimumHeight(dpToPx(50));
        autoQuery.setChecked(AppUtils.isAutoHomeEnabled(this));
        ui.addWithBottomMargin(panel, autoQuery, 5);
        ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this, "开启后，确认桌面时每次符合条件的来电自动向 Google 发送号码。其他应用、锁屏及无法确认时仅保留提示。"), 13, ui.secondaryTextColor, false), 10);
        autoQuery.setOnClickListener(new SettingActionListener(this, autoQuery, options, 0));
        // A one-element array lets the button tasks, built before the dialog exists, reach the
        // dialog once it is stored at the end of the method.
        AlertDialog[] activeDialog = new AlertDialog[1];

        ui.addWithBottomMargin(panel, ui.createButton(
                AppUtils.localize(this, AppUtils.hasUsageStatsAccess(this) ? "使用情况访问已授权" : "开启使用情况访问"),
                false, new DialogActionTask(this, activeDialog, 0)), 8);
        ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this, "仅在来电时检查近期应用切换事件，不保存或上传应用名称。无法保证识别所有多窗口情况。"), 12, ui.secondaryTextColor, false), 8);

        Switch preferEdge = new Switch(this);
        ui.tintToggle(preferEdge);
        preferEdge.setText(AppUtils.localize(this, "Google 查询优先 Edge"));
        preferEdge.setTextColor(ui.textColor);
        preferEdge.setMinimumHeight(dpToPx(50));
        preferEdge.setChecked(options.getBoolean("prefer_edge", false));
        preferEdge.setOnCheckedChangeListener(new PrivacyToggleListener(options, 0));
        ui.addWithBottomMargin(panel, preferEdge, 5);
        ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this, "未安装 Edge 时使用默认浏览器；不强制小窗，不自动解锁。"), 12, ui.secondaryTextColor, false), 8);

        Switch skipNotes = new Switch(this);
        ui.tintToggle(skipNotes);
        skipNotes.setText(AppUtils.localize(this, "已备注号码不自动查询"));
        skipNotes.setTextColor(ui.textColor);
        skipNotes.setMinimumHeight(dpToPx(50));
        skipNotes.setChecked(options.getBoolean("skip_notes", false));
        skipNotes.setOnCheckedChangeListener(new PrivacyToggleListener(options, 1));
        ui.addWithBottomMargin(panel, skipNotes, 6);
        ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this, "仅影响自动查询，手动查询仍可使用。也可在号码详情中单独排除号码。"), 12, ui.secondaryTextColor, false), 8);

        String[] templateNames = {
                AppUtils.localize(this, "仅号码"),
                AppUtils.localize(this, "仅号码") + " + 口コミ",
                AppUtils.localize(this, "仅号码") + " + 迷惑電話 口コミ"
        };
        ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this, "Google 搜索关键词"), 14, ui.textColor, true), 4);
        RadioGroup searchTemplate = new RadioGroup(this);
        for (int template = 0; template < 3; template++) {
            RadioButton entry = new RadioButton(this);
            ui.tintToggle(entry);
            // Radio ids are 3100 plus the template index, so the listener can recover the index
            // from the checked id.
            entry.setId(3100 + template);
            entry.setText(templateNames[template]);
            entry.setTextColor(ui.textColor);
            searchTemplate.addView(entry);
        }
        int savedTemplate = AppUtils.routingPrefs(this).getInt("search_template", 0);
        // A stored template outside 0..2 falls back to 0 so one radio button is always checked.
        if (savedTemplate < 0 || savedTemplate > 2) savedTemplate = 0;
        searchTemplate.check(3100 + savedTemplate);
        searchTemplate.setOnCheckedChangeListener(new SearchTemplateListener(options));
        ui.addWithBottomMargin(panel, searchTemplate, 8);

        // The management button appears only when at least one number is excluded, and its label
        // shows the count.
        int excludedCount = options.getStringSet("excluded", Collections.emptySet()).size();
        if (excludedCount > 0) {
            ui.addWithBottomMargin(panel, ui.createButton(AppUtils.localize(this, "管理自动查询排除号码") + " (" + excludedCount + ")",
                    false, new DialogActionTask(this, activeDialog, 1)), 8);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(panel);
        activeDialog[0] = DialogStyler.createDialogBuilder(this)
                .setTitle(AppUtils.localize(this, "智能自动查询"))
                .setView(scrollView)
                .setPositiveButton(AppUtils.localize(this, "完成"), null)
                .create();
        activeDialog[0].show();
    }

    public final void showExcludedNumbers() {
        SharedPreferences preferences = getSharedPreferences("routing", MODE_PRIVATE);
        // The preference set is copied into a list before sorting, because a set returned by
        // getStringSet must not be modified.
        ArrayList<String> values = new ArrayList<>(preferences.getStringSet("excluded", Collections.emptySet()));
        Collections.sort(values);
        String[] numbers = values.toArray(new String[0]);
        // If no excluded numbers are left, the smart query dialog reopens instead of showing an
        // empty list.
        if (numbers.length == 0) {
            showSmartQueryDialog();
            return;
        }
        DialogStyler.createDialogBuilder(this)
                .setTitle(AppUtils.localize(this, "管理自动查询排除号码"))
                .setItems(numbers, new LanguageChoiceListener(this, numbers, 1))
                .setNegativeButton(AppUtils.localize(this, "返回"), new ConfirmDialogListener(this, 6)).show();
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Status is refreshed for every permission result; only codes 710 to 713 also advance the
        // guide.
        refreshStatus();
        if (requestCode >= GUIDE_REQUEST_BASE && requestCode < GUIDE_REQUEST_BASE + 4) {
            onGuideResult(requestCode - GUIDE_REQUEST_BASE);
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for 720 or 721 recreates the activity and returns, since the rebuilt
        // instance refreshes itself.
        if ((requestCode == RECREATE_REQUEST_FIRST || requestCode == RECREATE_REQUEST_SECOND) && resultCode == RESULT_OK) {
            recreate();
            return;
        }
        refreshStatus();
        if (requestCode >= GUIDE_REQUEST_BASE && requestCode < GUIDE_REQUEST_BASE + 4) {
            onGuideResult(requestCode - GUIDE_REQUEST_BASE);
        }
    }

    @Override public final void onBackPressed() {
        // Back from the history or settings tab returns to home first; only back from home goes to
        // the default behavior.
        if (currentTab != 0) selectTab(0);
        else super.onBackPressed();
    }

    public final void showOnboardingDialog() {
        // onResume and other callbacks can reach this while the activity is going away; showing a
        // dialog on a finishing or destroyed activity would fail.
        if (isFinishing() || isDestroyed()) return;
        LinearLayout panel = ui.createVerticalLayout();
        panel.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), dpToPx(8));
        ui.addWithBottomMargin(panel, ui.createText(pickLocalized(
                "陌生来电照常接听。应用没有联网权限，历史和备注留在本机。主动查询或开启自动查询后，浏览器会把号码交给搜索服务。",
                "着信は通常どおりです。通信権限はなく、履歴は端末内に保存されます。検索時はブラウザから番号が検索サービスに渡ります。",
                "Calls ring normally. No internet permission. History stays on your device. Searches, including optional automatic ones, send numbers to the search service through your browser."),
                14, ui.textColor, false), 12);
        ui.addWithBottomMargin(panel, ui.createNavRow("简体中文 · 日本語 · English", null, new MainMenuAction(this, 10)), 4);
        ui.addWithBottomMargin(panel, ui.createNavRow(AppUtils.localize(this, "快速授权引导"), null, new MainMenuAction(this, 19)), 4);
        ui.addWithBottomMargin(panel, ui.createNavRow(AppUtils.localize(this, "智能自动查询"),
                ui.createText(pickLocalized("可选", "任意", "Optional"), 12, ui.secondaryTextColor, false),
                new MainMenuAction(this, 29)), 4);
        ui.addWithBottomMargin(panel, ui.createNavRow(AppUtils.localize(this, "外观与个性化"), null, new MainActionRunnable(this, 2)), 6);
        ui.addWithBottomMargin(panel, ui.createButton(AppUtils.localize(this, "模拟来电"), true, new MainActionRunnable(this, 4)), 0);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(panel);
        // The dialog is kept in the dialog field so onResume can see it is showing and onDestroy
        // can dismiss it.
        dialog = DialogStyler.createDialogBuilder(this)
                .setTitle("CallGuard Lite")
                .setView(scrollView)
                .setNegativeButton(AppUtils.localize(this, "稍后设置"), new ConfirmDialogListener(this, 5))
                .setOnCancelListener(new DialogCancelListener(this, 1)).show();
    }

    public final void markOnboardingSeen() {
        // Sets the flag that onResume checks, so onboarding stops opening automatically.
        getSharedPreferences("onboarding", MODE_PRIVATE).edit().putBoolean("seen", true).apply();
    }

    public final SharedPreferences prefs() {
        // Main settings file. Other state lives in separate files: "local", "routing",
        // "onboarding" and "compat_ui".
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    public final boolean shouldRequestPermission(String permission, String askedKey) {
        SharedPreferences preferences = getSharedPreferences("compat_ui", MODE_PRIVATE);
        // Allows the request on the first ask, and after that only while the system says to show a
        // rationale. For example, the first call is true; after one denial with rationale true it
        // is still true; once the rationale returns false the caller opens settings instead.
        boolean firstAsk = !preferences.getBoolean(askedKey, false);
        boolean allowed = firstAsk || shouldShowRequestPermissionRationale(permission);
        // The asked flag is written only when a request is allowed, so a refused call leaves the
        // stored state unchanged.
        if (allowed) preferences.edit().putBoolean(askedKey, true).apply();
        return allowed;
    }

    public final void openNotificationSettings() {
        startSafely(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    /** Falls back to the general settings screen when the intent cannot be opened. */
    public final void startSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            // If the general settings screen also fails to open, the error is swallowed and
            // nothing opens.
            try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (RuntimeException ignored) {}
        }
    }

    public final void startOverlayGuard() {
        // With no overlay permission and neither notification channel usable there is no way to
        // show a prompt, so the self-check opens instead.
        if (!Settings.canDrawOverlays(this)
                && !CallLookupSession.isNotificationChannelUsable(this, false)
                && !CallLookupSession.isNotificationChannelUsable(this, true)) {
            showSelfCheck();
            return;
        }
        CallLookupSession session = ((CallGuardApplication) getApplicationContext()).state;
        Context appContext = getApplicationContext().getApplicationContext();
        // The action is posted to the lookup session's main handler with the application context,
        // so it does not depend on this activity's lifetime.
        CallLookupSession.mainHandler.post(new ActivityTask(session, appContext, 8));
    }

    public final void refreshSummaries() {
        // Three states: auto query off, on but missing usage stats access, or on and usable.
        String autoLabel = AppUtils.isAutoHomeEnabled(this)
                ? (AppUtils.hasUsageStatsAccess(this) ? "仅桌面自动查询" : "需要使用情况访问")
                : "关闭";
        autoLabel = AppUtils.localize(this, autoLabel);
        // The same label feeds the settings summary and the home status row; either view may still
        // be null.
        if (smartQuerySummary != null) smartQuerySummary.setText(autoLabel);
        if (statusText != null) statusText.setText(autoLabel);
        // permissionSummary is created with the settings page, and the views below are too, so
        // this early return skips all of them until that page exists.
        if (permissionSummary == null) return;
        permissionSummary.setText(AppUtils.localize(this,
                AppUtils.getCompatibilityModeLabel(AppUtils.getCompatibilityMode(this))));
        if (languageView != null) {
            String language = prefs().getString("language", "system");
            languageView.setText("zh".equals(language) ? "简体中文"
                    : "ja".equals(language) ? "日本語"
                    : "en".equals(language) ? "English" : AppUtils.localize(this, "跟随系统"));
        }
        if (themeView != null) {
            String[] names = {"跟随系统", "浅色", "深色"};
            int theme = prefs().getInt("ui_theme", 0);
            // A theme index outside 0..2 shows the first name.
            themeView.setText(AppUtils.localize(this, names[theme >= 0 && theme <= 2 ? theme : 0]));
        }
        // The width uses the same 56..96 dp clamp as applyOverlayLayout and the slider, so the
        // summary matches the preview.
        if (overlaySummary != null) overlaySummary.setText(prefs().getBoolean("overlay_enabled", true)
                ? Math.max(56, Math.min(96, prefs().getInt("overlay_width", 64))) + " dp · "
                        + AppUtils.clampAlpha(prefs().getInt("overlay_alpha", 94)) + "%"
                : AppUtils.localize(this, "关闭"));
        if (retentionSummary != null) retentionSummary.setText(getString(R.string.format_slider,
                AppUtils.localize(this, "历史保留期限"), AppUtils.getRetentionDays(this),
                AppUtils.localize(this, "天")));
        // The timeout is shown clamped to 30..120 seconds with default 60, the same range as its
        // slider.
        if (advancedSummary != null) advancedSummary.setText(getString(R.string.format_duration,
                Math.max(30, Math.min(120, prefs().getInt("timeout_seconds", 60)))));
    }

    /**
     * Passing an empty key makes applyOverlayLayout read both width and alpha from preferences.
     */
    public final void refreshOverlayPreview() { applyOverlayLayout(0, ""); }

    public final void applyOverlayLayout(int previewWidth, String changedKey) {
        if (overlayCard == null) return;
        // previewWidth carries the live slider value for whichever key is named. For example, key
        // "overlay_alpha" with 70 keeps the stored width and previews 70 as alpha before it is
        // saved.
        int width = "overlay_width".equals(changedKey) ? previewWidth : prefs().getInt("overlay_width", 64);
        int alpha = "overlay_alpha".equals(changedKey) ? previewWidth : prefs().getInt("overlay_alpha", 94);
        // Reuses the layout params assigned when overlayCard was added to previewContainer, so
        // they are FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayCard.getLayoutParams();
        params.width = dpToPx(Math.max(56, Math.min(96, width)));
        int horizontalGravity = prefs().getBoolean("left", false) ? Gravity.LEFT : Gravity.RIGHT;
        params.gravity = Gravity.TOP | horizontalGravity;
        params.topMargin = dpToPx(8);
        params.leftMargin = dpToPx(8);
        params.rightMargin = dpToPx(8);
        overlayCard.setLayoutParams(params);
        ui.theme.applyButtonStyle(overlayCard, alpha);
        // Mini mode hides the AI button and the note label whatever their own preferences say.
        boolean mini = getSharedPreferences("routing", MODE_PRIVATE).getBoolean("mini", false);
        aiButton.setVisibility(!mini && prefs().getBoolean("ai_enabled", true) ? View.VISIBLE : View.GONE);
        overlayLabel.setVisibility(!mini && prefs().getBoolean("overlay_label", true) ? View.VISIBLE : View.GONE);
        // INVISIBLE instead of GONE keeps the card's slot in the preview when the overlay is
        // disabled.
        overlayCard.setVisibility(prefs().getBoolean("overlay_enabled", true) ? View.VISIBLE : View.INVISIBLE);
    }

    public final void showSelfCheck() {
        refreshStatus();
        int mask = permissionMask();
        boolean enabled = prefs().getBoolean("enabled", true);
        // The overlay counts as ready only when it is enabled in settings and bit 4 of
        // permissionMask is granted.
        boolean overlayReady = prefs().getBoolean("overlay_enabled", true) && (mask & 4) != 0;
        boolean standardNotifyReady = CallLookupSession.isNotificationChannelUsable(this, false);
        boolean backupNotifyReady = CallLookupSession.isNotificationChannelUsable(this, true);
        boolean browser = QueryActivity.buildSearchIntent("123").resolveActivity(getPackageManager()) != null;
        int compatMode = AppUtils.getCompatibilityMode(this);
        boolean role = (mask & 1) != 0;
        boolean phoneState = (mask & 8) != 0;
        // Bits 0-3 are problems that stop lookups; higher bits are only advisories.
        int issues = enabled ? 0 : 1;
        if (!role) {
            issues |= 2;
        }
        // Bit 4 (value 4) marks no prompt path at all. When a notification channel still works,
        // missing overlay drops to the advisory bit 0x10.
        if (!overlayReady && !standardNotifyReady && !backupNotifyReady) {
            issues |= 4;
        } else if (!overlayReady) {
            issues |= 0x10;
        }
        if (!browser) {
            issues |= 8;
        }
        // Set when either notification channel is unusable, even if the other one works.
        if (!standardNotifyReady || !backupNotifyReady) {
            issues |= 0x20;
        }
        // Missing phone state uses a separate bit when a compatibility mode is on. With that mode
        // set it goes to 128 (compat label), otherwise 64.
        if (!phoneState) {
            issues |= compatMode > 0 ? 128 : 64;
        }
        LinearLayout panel = ui.createVerticalLayout();
        panel.setPadding(dpToPx(18), dpToPx(8), dpToPx(18), dpToPx(8));
        // Only bits 0 to 3 pick the warning headline. For example, overlay off with the standard
        // channel working, the backup channel not, and phone state missing in mode 0 gives issues
        // 0x10|0x20|0x40 = 0x70, blocking 0, a "basically usable" headline and three rows.
        int blocking = issues & 0xf;
        ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this,
                blocking != 0 ? "需要处理"
                : issues != 0 ? "基本可用，建议检查"
                : "当前配置正常"), 20, blocking != 0 ? ui.trackColor : ui.highlightColor, true), 10);
        // issueLabels and fixes are indexed by bit position, so bit n shows issueLabels[n] and
        // runs fixes[n].
        String[] issueLabels = {"来电查询已关闭", "需要来电识别授权",
                "悬浮窗和通知均不可用", "未找到浏览器",
                "悬浮窗未启用或未授权",
                "通知渠道配置不完整",
                "电话状态权限未开启",
                "兼容模式需要电话状态权限"};
        // One runnable is shared by bits 2, 4 and 7 so they all open the same place.
        MainActionRunnable compatCenter = new MainActionRunnable(this, 3);
        Runnable[] fixes = {new MainActionRunnable(this, 5), new MainMenuAction(this, 21), compatCenter,
                new MainActionRunnable(this, 6), compatCenter, new MainMenuAction(this, 3),
                new MainMenuAction(this, 24), compatCenter};
        AlertDialog[] activeDialog = {null};
        // Only set bits get a row; each row's task gets the dialog holder, the fixes array and its
        // index.
        for (int index = 0; index < 8; index++) {
            if ((issues & 1 << index) != 0) {
                ui.addWithBottomMargin(panel, ui.createNavRow(AppUtils.localize(this, issueLabels[index]), null,
                        new DismissAndRunTask(activeDialog, fixes, index)), 2);
            }
        }
        // The vendor notice and compatibility button appear when the vendor family is not "other"
        // or a compatibility mode is set.
        if (!"other".equals(AppUtils.getVendorName()) || compatMode > 0) {
            ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this,
                    "锁屏显示尚需实机确认。厂商特殊权限不能自动检测。"), 13, ui.trackColor, false), 8);
            ui.addWithBottomMargin(panel, ui.createButton(AppUtils.localize(this, "兼容性与权限中心"), false,
                    new ActivityTask(activeDialog, compatCenter, 11)), 8);
        }
        LinearLayout overview = ui.createVerticalLayout();
        String[] checkLabels = {"启用来电查询", "来电识别", "悬浮窗",
                "普通通知", "备用通知",
                "电话状态（可选）", "浏览器可用"};
        // checks matches checkLabels by index; unlike the issue bits, this overview lists all
        // seven items whether ready or not.
        boolean[] checks = {enabled, role, overlayReady, standardNotifyReady, backupNotifyReady, phoneState, browser};
        for (int index = 0; index < 7; index++) {
            LinearLayout row = ui.createHorizontalLayout();
            DialogStyler.addWeightedView(row, ui.createText(AppUtils.localize(this, checkLabels[index]), 14, ui.textColor, false));
            row.addView(ui.createText(AppUtils.localize(this, checks[index] ? "正常" : "未就绪"), 13,
                    checks[index] ? ui.highlightColor : ui.trackColor, true));
            ui.addWithBottomMargin(overview, row, 6);
        }
        ui.addWithBottomMargin(panel, ui.createExpandableRow(AppUtils.localize(this, "状态概览"), null, overview), 8);
        ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(this,
                "自检仅验证当前配置，不代表实机来电或后台稳定性测试。"), 12, ui.secondaryTextColor, false), 5);
        boolean ignoringBatteryOptimizations = getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(getPackageName());
        String batteryEn;
        String batteryZh;
        String batteryJa;
        if (ignoringBatteryOptimizations) {
            batteryEn = "Exempt";
            batteryZh = "已豁免";
            batteryJa = "制限なし";
        } else {
            batteryEn = "Review limits";
            batteryZh = "检查限制";
            batteryJa = "要確認";
        }
        // Arguments to pickLocalized are given in Chinese, Japanese and English order here, as in
        // every call in this class.
        ui.addWithBottomMargin(panel, ui.createNavRow(AppUtils.localize(this, "电池管理设置"),
                ui.createText(pickLocalized(batteryZh, batteryJa, batteryEn), 13, ui.secondaryTextColor, false),
                new DialogActionTask(this, activeDialog, 4)), 4);
        ui.addWithBottomMargin(panel, ui.createText(pickLocalized(
                "厂商后台锁定及自启动需手动确认。隐藏任务卡片不会锁定应用。",
                "自動起動とバックグラウンドのロックは端末で確認してください。",
                "Check vendor auto-start and background lock manually. Hiding a task does not lock it."), 13,
                ui.secondaryTextColor, false), 8);
        ui.addSideBySide(panel,
                ui.createButton(pickLocalized("重新检查", "再確認", "Recheck"), false, new DialogActionTask(this, activeDialog, 5)),
                ui.createButton(AppUtils.localize(this, "模拟来电"), true, new DialogActionTask(this, activeDialog, 2)));
        ui.addWithBottomMargin(panel, ui.createButton(AppUtils.localize(this, "诊断日志"), false, new DialogActionTask(this, activeDialog, 3)), 0);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(panel);
        // The dialog is stored in the holder before show(), so every task built above can reach it
        // once it is on screen.
        activeDialog[0] = DialogStyler.createDialogBuilder(this)
                .setTitle(AppUtils.localize(this, "一键自检"))
                .setView(scrollView)
                .setPositiveButton(AppUtils.localize(this, "完成"), null)
                .create();
        activeDialog[0].show();
    }

    public final void selectTab(final int tab) {
        // Indexes outside 0..2 fall back to home.
        final int selected = tab >= 0 && tab <= 2 ? tab : 0;
        boolean createdHistory = false;
        // The history view is built once, from any saved state, which is then dropped.
        // createdHistory skips the reload below for a view that has just loaded.
        if (selected == 1 && historyController == null) {
            historyController = new CallHistoryView(this, historyState);
            historyState = null;
            createdHistory = true;
        }
        // The settings page is built once, on first visit. Until then its summary, preview and
        // switch fields are null, and the refresh methods check for that.
        if (selected == 2 && settingsPage == null) {
            LinearLayout page = ui.createPageLayout();
            settingsPage = ui.wrapInScroll(page);
            ui.addHeading(page, AppUtils.localize(this, "设置"));
            ui.addSideBySide(page,
                    ui.createButton(pickLocalized("快速上手", "初期設定", "Quick start"), false, new MainActionRunnable(this, 7)),
                    ui.createButton(AppUtils.localize(this, "一键自检"), false, new MainMenuAction(this, 8)));
            ui.addWithBottomMargin(page, ui.createTwoLineButton(R.drawable.ic_nav_settings,
                    AppUtils.localize(this, "外观与个性化"), AppUtils.localize(this, "主题、悬浮窗与实时预览"),
                    new MainMenuAction(this, 9)), 4);

            ui.addSectionTitle(page, AppUtils.localize(this, "常用设置"));
            LinearLayout basicCard = ui.createPanel();
            addSwitchRow(basicCard, "启用来电查询", "开启后处理陌生来电", "enabled", true);
            ui.addDivider(basicCard);
            addSwitchRow(basicCard, "启用侧边悬浮窗", "来电时显示侧边查询入口", "overlay_enabled", true);
            ui.addDivider(basicCard);
            addSwitchRow(basicCard, "显示 AI 快捷按钮", "在悬浮窗及通知中提供 AI 入口", "ai_enabled", true);
            ui.addDivider(basicCard);
            addSwitchRow(basicCard, "保存真实来电历史", "仅在本机保存真实来电", "history", true);
            ui.addDivider(basicCard);
            hideRecentsSwitch = new Switch(this);
            ui.tintToggle(hideRecentsSwitch);
            hideRecentsSwitch.setText(AppUtils.localize(this, "在最近任务中隐藏"));
            hideRecentsSwitch.setTextColor(ui.textColor);
            hideRecentsSwitch.setTextSize(15);
            hideRecentsSwitch.setMinHeight(dpToPx(52));
            hideRecentsSwitch.setChecked(prefs().getBoolean("hide_recents", false));
            hideRecentsSwitch.setOnCheckedChangeListener(new MainSwitchListener(this, 1));
            ui.addWithBottomMargin(basicCard, hideRecentsSwitch, 0);
            ui.addWithBottomMargin(basicCard, ui.createText(AppUtils.localize(this, "防止误划关闭。隐藏后仍可从桌面打开。"), 12, ui.secondaryTextColor, false), 9);
            ui.addWithBottomMargin(page, basicCard, 10);
            smartQuerySummary = ui.createText("", 12, ui.secondaryTextColor, false);
            LinearLayout smartQueryCard = ui.createPanel();
            ui.addWithBottomMargin(smartQueryCard, ui.createNavRow(AppUtils.localize(this, "智能自动查询"), smartQuerySummary, new MainMenuAction(this, 11)), 0);
            ui.addWithBottomMargin(page, smartQueryCard, 8);
            LinearLayout compatibilityCard = ui.createPanel();
            permissionSummary = ui.createText("", 13, ui.accentColor, true);
            ui.addWithBottomMargin(compatibilityCard, ui.createNavRow(AppUtils.localize(this, "兼容性与权限中心"), permissionSummary, new MainMenuAction(this, 12)), 0);
            ui.addDivider(compatibilityCard);
            languageView = ui.createText("", 13, ui.secondaryTextColor, false);
            ui.addWithBottomMargin(compatibilityCard, ui.createNavRow(AppUtils.localize(this, "语言"), languageView, new MainMenuAction(this, 13)), 0);
            ui.addDivider(compatibilityCard);
            themeView = ui.createText("", 13, ui.secondaryTextColor, false);
            ui.addWithBottomMargin(compatibilityCard, ui.createNavRow(AppUtils.localize(this, "界面主题"), themeView, new MainMenuAction(this, 14)), 0);
            ui.addWithBottomMargin(page, compatibilityCard, 8);

            LinearLayout appearanceCard = ui.createVerticalLayout();
            ui.addWithBottomMargin(appearanceCard, ui.createText(AppUtils.localize(this, "悬浮窗实时预览"), 15, ui.textColor, true), 5);
            ui.addWithBottomMargin(appearanceCard, ui.createText(AppUtils.localize(this, "仅在当前页面预览，不发通知、不查询号码。"), 12, ui.secondaryTextColor, false), 8);
            previewContainer = new FrameLayout(this);
            previewContainer.setBackground(ui.createBackground(ui.cardColor, 14, ui.strokeColor));
            appearanceCard.addView(previewContainer, new LinearLayout.LayoutParams(-1, -2));
            previewContainer.setMinimumHeight(dpToPx(224));
            overlayCard = new LinearLayout(this);
            overlayCard.setOrientation(LinearLayout.VERTICAL);
            overlayCard.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
            TextView previewNote = ui.createText(ui.noteLabel(), 11, Color.WHITE, false);
            previewNote.setMaxLines(2);
            previewNote.setEllipsize(TextUtils.TruncateAt.END);
            overlayLabel = previewNote;
            overlayCard.addView(previewNote);
            View googleButton = CallLookupSession.createActionButton(this, "G", AppUtils.localize(this, "Google 查询"));
            googleButton.setClickable(false);
            googleButton.setFocusable(false);
            googleButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams googleParams = new LinearLayout.LayoutParams(-1, dpToPx(52));
            googleParams.bottomMargin = dpToPx(4);
            overlayCard.addView(googleButton, googleParams);
            Button previewAiButton = CallLookupSession.createActionButton(this, "AI", AppUtils.localize(this, "AI 辅助查询"));
            previewAiButton.setClickable(false);
            previewAiButton.setFocusable(false);
            previewAiButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            aiButton = previewAiButton;
            overlayCard.addView(previewAiButton, new LinearLayout.LayoutParams(-1, dpToPx(52)));
            TextView dots = ui.createText("⋮⋮", 20, 0xFFD4E3E6, false);
            dots.setGravity(Gravity.CENTER);
            overlayCard.addView(dots, new LinearLayout.LayoutParams(-1, dpToPx(48)));
            previewContainer.addView(overlayCard, new FrameLayout.LayoutParams(dpToPx(64), -2));
            // This preview call fills overlayLabel and aiButton, which are assigned just above;
            // the later call refreshes again once the page is complete.
            refreshOverlayPreview();
            Switch miniMode = new Switch(this);
            ui.tintToggle(miniMode);
            miniMode.setText(AppUtils.localize(this, "迷你悬浮窗"));
            miniMode.setTextColor(ui.textColor);
            miniMode.setMinimumHeight(dpToPx(50));
            miniMode.setChecked(getSharedPreferences("routing", MODE_PRIVATE).getBoolean("mini", false));
            miniMode.setOnCheckedChangeListener(new MainSwitchListener(this, 0));
            ui.addWithBottomMargin(appearanceCard, miniMode, 4);
            ui.addWithBottomMargin(appearanceCard, ui.createText(AppUtils.localize(this, "仅显示 G 和移动关闭入口，AI 仍可从通知或详情使用。"), 12, ui.secondaryTextColor, false), 8);
            addSwitchRow(appearanceCard, "悬浮窗靠左", null, "left", false);
            ui.addDivider(appearanceCard);
            addSwitchRow(appearanceCard, "悬浮窗显示个人备注", null, "overlay_label", true);
            ui.addDivider(appearanceCard);
            addSliderRow(appearanceCard, "悬浮窗宽度", "overlay_width", 64, 56, 96, " dp");
            addSliderRow(appearanceCard, "背景不透明度", "overlay_alpha", 94, 45, 100, "%");
            addSliderRow(appearanceCard, "提示超时", "timeout_seconds", 60, 30, 120, " s");
            overlaySummary = ui.createText("", 12, ui.secondaryTextColor, false);
            ui.addWithBottomMargin(page, ui.createExpandableRow(AppUtils.localize(this, "外观与操作"), overlaySummary, appearanceCard), 8);

            LinearLayout privacyCard = ui.createVerticalLayout();
            addPrivacySwitch(privacyCard, "hide_home",
                    pickLocalized("首页隐藏最近来电", "ホームで直近の着信を隠す", "Hide recent call on Home"));
            addPrivacySwitch(privacyCard, "mask_list",
                    pickLocalized("首页和记录列表遮挡号码", "ホームと履歴で番号を隠す", "Mask numbers on Home and in history"));
            addPrivacySwitch(privacyCard, "hide_notes",
                    pickLocalized("首页和记录列表隐藏备注", "ホームと履歴でメモを隠す", "Hide notes on Home and in history"));
            addPrivacySwitch(privacyCard, "private_screen",
                    pickLocalized("保护任务预览并禁止应用截图", "プレビューとスクリーンショットを制限", "Block app screenshots and task previews"));
            addPrivacySwitch(privacyCard, "device_gate",
                    pickLocalized("返回应用时验证设备锁", "再表示時に画面ロックで認証", "Verify screen lock when reopening"));
            ui.addWithBottomMargin(privacyCard, ui.createText(pickLocalized(
                    "设备验证同时限制截图，不影响接听。移除设备锁后验证会关闭。详情、外部查询和复制仍使用完整号码。手动查询不会写入来电历史。",
                    "認証時はスクリーンショットを制限します。端末ロック解除で認証はオフになります。詳細・検索・コピーは完全な番号を使用します。手動検索は履歴に残りません。",
                    "Verification also blocks screenshots and turns off if you remove your screen lock. Details, searches and copies use the full number. Manual searches are not logged as calls."),
                    13, ui.secondaryTextColor, false), 8);
            addSwitchRow(privacyCard, "通知显示号码与备注", "显示号码和备注可能影响隐私。", "notification_details", false);
            ui.addWithBottomMargin(privacyCard, ui.createButton(AppUtils.localize(this, "历史保留期限"), false, new MainMenuAction(this, 15)), 8);
            ui.addWithBottomMargin(privacyCard, ui.createButton(AppUtils.localize(this, "本地备份与恢复"), false, new MainMenuAction(this, 16)), 8);
            ui.addWithBottomMargin(privacyCard, ui.createDangerButton(AppUtils.localize(this, "清除全部个人备注"), new MainActionRunnable(this, 8)), 0);
            retentionSummary = ui.createText("", 12, ui.secondaryTextColor, false);
            ui.addWithBottomMargin(page, ui.createExpandableRow(AppUtils.localize(this, "隐私与保存"), retentionSummary, privacyCard), 8);

            LinearLayout systemCard = ui.createPanel();
            ui.addWithBottomMargin(systemCard, ui.createNavRow(AppUtils.localize(this, "诊断日志"), null, new MainMenuAction(this, 0)), 0);
            ui.addDivider(systemCard);
            ui.addWithBottomMargin(systemCard, ui.createNavRow(AppUtils.localize(this, "关于与使用帮助"),
                    ui.createText("V1.1.0", 12, ui.secondaryTextColor, false), new MainMenuAction(this, 1)), 0);
            ui.addWithBottomMargin(page, systemCard, 8);

            LinearLayout resetCard = ui.createVerticalLayout();
            ui.addWithBottomMargin(resetCard, ui.createButton(AppUtils.localize(this, "恢复默认显示设置"), false, new MainMenuAction(this, 2)), 8);
            ui.addWithBottomMargin(resetCard, ui.createButton(AppUtils.localize(this, "通知详细设置"), false, new MainMenuAction(this, 3)), 8);
            ui.addWithBottomMargin(resetCard, ui.createButton(AppUtils.localize(this, "应用系统设置"), false, new MainMenuAction(this, 4)), 8);
            ui.addWithBottomMargin(resetCard, ui.createButton(AppUtils.localize(this, "电池管理设置"), false, new MainMenuAction(this, 5)), 8);
            ui.addSideBySide(resetCard,
                    ui.createButton(AppUtils.localize(this, "测试 Google 搜索"), false, new MainMenuAction(this, 6)),
                    ui.createButton(AppUtils.localize(this, "关闭模拟弹窗"), false, new MainMenuAction(this, 7)));
            ui.addWithBottomMargin(resetCard, ui.createText(AppUtils.localize(this, "查询打开慢时，可在最近任务中锁定默认浏览器。无需强制后台常驻；系统仍可能回收进程。已保存联系人通常不触发查询。"), 13, ui.secondaryTextColor, false), 0);
            advancedSummary = ui.createText("", 12, ui.secondaryTextColor, false);
            ui.addWithBottomMargin(page, ui.createExpandableRow(AppUtils.localize(this, "高级设置"), advancedSummary, resetCard), 8);
            ui.addWithBottomMargin(page, ui.createText(AppUtils.localize(this, "仅本地保存 · 无联网权限"), 13, ui.secondaryTextColor, true), 6);
            ui.addWithBottomMargin(page, ui.createText(AppUtils.localize(this, "不拦截电话，不读取通讯录，不录音，无联网权限。主动查询或明确开启自动查询时才把号码交给外部服务。锁屏及 HyperOS 兼容性需实机验证。"), 12, ui.secondaryTextColor, false), 0);
            // Both refreshes run after every settings view exists, so the new page shows current
            // values at once.
            refreshOverlayPreview();
            refreshSummaries();
        }
        View page = selected == 0 ? homePage : (selected == 1 ? historyController.container : settingsPage);
        // Views are swapped only when the target page is not already shown, so reselecting the
        // current tab skips the keyboard hide and animation.
        if (contentHost.getChildCount() == 0 || contentHost.getChildAt(0) != page) {
            InputMethodManager input = getSystemService(InputMethodManager.class);
            if (input != null && contentHost.getWindowToken() != null) {
                input.hideSoftInputFromWindow(contentHost.getWindowToken(), 0);
            }
            // No animation on the first attachment from onCreate, when contentHost is still empty.
            boolean animate = contentHost.getChildCount() > 0;
            if (animate) contentHost.getChildAt(0).animate().cancel();
            contentHost.removeAllViews();
            contentHost.addView(page, new FrameLayout.LayoutParams(-1, -1));
            if (animate) {
                // Uses the old currentTab, so this must run before currentTab is updated. Going
                // from settings (2) to home (0) gives -1, and the page starts 14 dp to the left.
                int direction = selected > currentTab ? 1 : -1;
                page.animate().cancel();
                // Cancels and resets first, so an interrupted earlier transition cannot leave the
                // page faded or offset.
                page.setAlpha(1f);
                page.setTranslationX(0f);
                AppearanceSettings theme = ui.theme;
                // A zero scaled duration means animations are off, and the page stays at the full
                // alpha and zero offset just set.
                if (theme.scaleAnimDuration(100) > 0) {
                    page.setAlpha(0.72f);
                    page.setTranslationX(ui.dp(14f) * direction);
                    page.animate().alpha(1f).translationX(0f).setDuration(theme.scaleAnimDuration(185))
                            .setInterpolator(new DecelerateInterpolator()).start();
                }
            }
        }
        // Set only after the swap and animation setup, which read the previous value.
        currentTab = selected;
        for (int index = 0; index < tabButtons.length; index++) {
            Button tabButton = tabButtons[index];
            boolean active = index == selected;
            int color = active ? ui.accentColor : ui.secondaryTextColor;
            tabButton.setTextColor(color);
            tabButton.setSelected(active);
            // setStateDescription exists from API 30, so older systems get only the selected state
            // and colors.
            if (Build.VERSION.SDK_INT >= 30) {
                tabButton.setStateDescription(AppUtils.localize(ui.context, active ? "当前页面" : "未选中"));
            }
            tabButton.setBackground(ui.createBackground(active ? ui.accentTint() : ui.cardColor, 14, 0));
            // Index 1 is the top drawable set in onCreate; it is tinted with the same color as the
            // label.
            Drawable icon = tabButton.getCompoundDrawables()[1];
            if (icon != null) {
                icon.setTint(color);
            }
        }
        // An existing history view reloads on each visit; the home tab refreshes its recent call
        // card.
        if (selected == 1 && !createdHistory) historyController.reload();
        if (selected == 0) refreshRecentCall();
        refreshStatus();
        refreshOverlayPreview();
    }

    public final boolean setExcludeFromRecents(boolean excluded) {
        try {
            ActivityManager manager = getSystemService(ActivityManager.class);
            // Looks for the app task whose id matches this activity's task and flags only that
            // one; returning inside the loop stops at the first match.
            if (manager != null) for (ActivityManager.AppTask task : manager.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info != null && info.taskId == getTaskId()) {
                    task.setExcludeFromRecents(excluded);
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Log.w("CallGuard", "Recents update failed", e);
        }
        // Reached when no matching task is found or the update throws. The user sees a toast and
        // the caller gets false to undo the switch.
        Toast.makeText(this, AppUtils.localize(this, "系统未能更改任务卡片，请从桌面重新打开后重试。"), Toast.LENGTH_LONG).show();
        return false;
    }

    public final void syncHideRecentsSwitch(boolean value) {
        // The switch exists only after the settings page is built; the guard flag is raised only
        // around this setChecked call.
        if (hideRecentsSwitch == null) return;
        syncingHideRecents = true;
        hideRecentsSwitch.setChecked(value);
        syncingHideRecents = false;
    }
}
