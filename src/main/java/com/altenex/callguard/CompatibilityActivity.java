/*
 * The compatibility and permission center. buildPage lays out the stored compatibility mode, the
 * lock prompt options of the stronger modes and one row per permission or system page; each row
 * runs a CompatibilityTask (or ActivityTask kind 9 for the screening role). The page is built again
 * on resume and after every permission or role result, so the rows show the current state.
 */
package com.altenex.callguard;

import app.ui.ActivityTask;
import app.ui.AppUtils;
import app.ui.BaseSecureActivity;
import app.ui.CallLookupSession;
import app.ui.CompatibilityTask;
import app.ui.DialogStyler;
import app.ui.ToggleListener;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public final class CompatibilityActivity extends BaseSecureActivity {
    /**
     * Holds the styler of the most recent build; buildPage replaces it on every call, so it
     * matches the views currently shown.
     */
    public DialogStyler pageBuilder;

    @Override
    public final void onResume() {
        super.onResume();
        // Rebuilt on every resume, so a change made in a system settings screen shows as soon as
        // the user returns.
        buildPage();
    }

    public final void buildPage() {
        DialogStyler ui = pageBuilder = new DialogStyler(this);
        LinearLayout body = ui.createPageLayout();
        ui.addHeader(body, this, AppUtils.localize(this, "兼容性与权限中心"));
        // Read once per build; the mode decides both the label of the first row and whether the
        // lock prompt controls appear below it.
        int mode = AppUtils.getCompatibilityMode(this);
        addRow(ui, body, "切换兼容模式", AppUtils.localize(this, AppUtils.getCompatibilityModeLabel(mode)),
                new CompatibilityTask(this, 0));
        // The lock prompt exists only above the light mode, as canAuthenticateFromLock requires.
        if (mode > 0) {
            Switch shortLock = new Switch(this);
            ui.tintToggle(shortLock);
            shortLock.setText(AppUtils.localize(this, "限时锁屏提示"));
            shortLock.setTextColor(ui.textColor);
            // Starts from the stored routing flag short_lock, false when it was never set; changes
            // go to ToggleListener kind 0.
            shortLock.setChecked(getSharedPreferences("routing", MODE_PRIVATE).getBoolean("short_lock", false));
            shortLock.setOnCheckedChangeListener(new ToggleListener(this, 0));
            ui.addWithBottomMargin(body, shortLock, 8);
            // The value is the stored duration in seconds with an s suffix, and it is not passed
            // through localize.
            addRow(ui, body, "锁屏提示时间", AppUtils.getLockDuration(this) + " s", new CompatibilityTask(this, 1));
        }
        ui.addSectionTitle(body, AppUtils.localize(this, "权限"));
        // Shows granted only while the app holds the call screening role; the row's task is handed
        // the RoleManager service.
        addRow(ui, body, "来电识别", state(CallLookupSession.isCallScreeningRoleHeld(this)),
                new ActivityTask(this, getSystemService(RoleManager.class), 9));
        addRow(ui, body, "悬浮窗", state(Settings.canDrawOverlays(this)), new CompatibilityTask(this, 2));
        // Counts as granted when either of the two channel checks passes, so one usable channel is
        // enough.
        addRow(ui, body, "通知", state(CallLookupSession.isNotificationChannelUsable(this, false)
                || CallLookupSession.isNotificationChannelUsable(this, true)), new CompatibilityTask(this, 3));
        addRow(ui, body, "电话状态", state(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED), new CompatibilityTask(this, 4));
        // These three rows pass a null value, so addRow creates no value text and the row shows
        // only its title.
        addRow(ui, body, "通知设置", null, new CompatibilityTask(this, 5));
        addRow(ui, body, "应用设置", null, new CompatibilityTask(this, 6));
        addRow(ui, body, "电池管理设置", null, new CompatibilityTask(this, 7));
        // Replaces the whole content view, so the views of an earlier build are dropped rather
        // than updated.
        setContentView(ui.wrapInScroll(body));
    }

    private String state(boolean granted) {
        return AppUtils.localize(this, granted ? "已授权" : "未授权");
    }

    private void addRow(DialogStyler ui, LinearLayout body, String title, String value, Runnable action) {
        // Titles are always localized here, but values are shown as given, so callers localize
        // them first where needed.
        TextView valueView = value == null ? null : ui.createText(value, 13, ui.secondaryTextColor, false);
        ui.addWithBottomMargin(body, ui.createNavRow(AppUtils.localize(this, title), valueView, action), 4);
    }

    public final void openAppSettings() {
        // The package URI carries this app's own package name, so the settings screen opens on
        // this app's details page.
        startActivitySafely(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    public final void startActivitySafely(Intent intent) {
        try {
            // A missing or refused target throws a RuntimeException such as
            // ActivityNotFoundException; it is logged with the intent's action instead of
            // propagating.
            startActivity(intent);
        } catch (RuntimeException e) {
            CallLookupSession.logEvent(this, "settings unavailable: " + intent.getAction());
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Rebuilds whatever the request code or outcome, since any row's state may have changed.
        buildPage();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds on any result code, including a cancelled one, so a declined request still
        // refreshes the rows.
        buildPage();
    }
}
