/*
 * Runs one of the compatibility screen's actions, picked by the kind passed at construction, so a
 * single Runnable type can back several buttons. Kinds 0 and 1 open single-choice dialogs whose
 * clicks go to CompatDialogListener and ChoiceListener. Kinds 2, 5, 6 and any value above 6 jump
 * straight to system or app settings through the activity's helpers. Kinds 3 and 4 first try a
 * runtime permission request and fall back to a settings screen. Flags kept in the "compat_ui"
 * preferences decide whether to ask again or go to settings.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.altenex.callguard.CompatibilityActivity;

public final class CompatibilityTask implements Runnable {
    /**
     * Selects the branch in run(); every value above 6 lands in the battery-optimization default.
     */
    public final int kind;
    public final CompatibilityActivity activity;

    public CompatibilityTask(CompatibilityActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String[] items = new String[3];
                // Builds one entry per compatibility mode, 0 to 2, each a localized label, a
                // newline and its localized description. The checked index is the stored mode, and
                // a pick is handled by CompatDialogListener kind 0.
                for (int i = 0; i < 3; ++i) {
                    String string = AppUtils.localize(activity.pageBuilder.context, AppUtils.getCompatibilityModeLabel(i)) + "\n" + AppUtils.localize(activity.pageBuilder.context, (i == 2) ? "增强模式加上厂商及电池设置引导。不自动授权、不常驻。" : ((i == 1) ? "可选限时锁屏提示。需要电话状态权限；若影响接听请关闭。" : "普通悬浮窗、亮屏恢复及通知备用。"));
                    items[i] = string;
                }
                DialogStyler.createDialogBuilder(activity).setTitle(AppUtils.localize(activity.pageBuilder.context, "切换兼容模式")).setSingleChoiceItems(items, AppUtils.getCompatibilityMode(activity), new CompatDialogListener(activity, 0)).setNegativeButton(AppUtils.localize(activity.pageBuilder.context, "取消"), null).show();
                return;
            }
            case 1: {
                // Only these four lock durations are offered. The loop checks each one against the
                // stored duration and checks the matching index, so a stored 3 selects index 2. A
                // stored value outside the list leaves the default index 1 ("2 s") checked.
                int[] durations = new int[]{1, 2, 3, 5};
                String[] items = new String[]{"1 s", "2 s", "3 s", "5 s"};
                int sel = 1;
                for (int i = 0; i < 4; ++i) {
                    if (durations[i] != AppUtils.getLockDuration(activity)) continue;
                    sel = i;
                }
                // ChoiceListener gets the same durations array along with the activity.
                DialogStyler.createDialogBuilder(activity).setTitle(AppUtils.localize(activity.pageBuilder.context, "锁屏提示时间")).setSingleChoiceItems(items, sel, new ClickAction(activity, durations, 2)).setNegativeButton(AppUtils.localize(activity.pageBuilder.context, "取消"), null).show();
                return;
            }
            case 2: {
                // Opens the overlay-permission screen for this package, addressed through the
                // "package:" URI.
                activity.startActivitySafely(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            case 3: {
                // On API 33 and above without notification permission, the app may ask at runtime.
                // Below 33, or when the permission is already granted, it goes straight to the
                // app's notification settings.
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences prefs = activity.getSharedPreferences("compat_ui", Context.MODE_PRIVATE);
                    // Asks if it has never asked before, or if the system says a rationale should
                    // be shown. Otherwise it falls through to the settings page.
                    boolean shouldAsk = !prefs.getBoolean("asked_notification", false) || activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                    if (shouldAsk) {
                        // The ask is recorded before the request, so a later tap with no rationale
                        // opens settings instead of asking again.
                        prefs.edit().putBoolean("asked_notification", true).apply();
                    }
                    if (shouldAsk) {
                        // 802 is the request code the activity's permission-result callback
                        // receives for this prompt.
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 802);
                        return;
                    }
                }
                activity.startActivitySafely(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                return;
            }
            case 4: {
                // Phone-state permission: once it has been asked and the system no longer offers a
                // rationale, a new request would show no prompt, so the app settings page opens
                // instead.
                if (!activity.shouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE") && activity.getSharedPreferences("compat_ui", Context.MODE_PRIVATE).getBoolean("asked_phone", false)) {
                    activity.openAppSettings();
                    return;
                }
                // This is either the first ask or a case where a rationale is allowed: it marks
                // the permission as asked, then requests it with code 803.
                activity.getSharedPreferences("compat_ui", Context.MODE_PRIVATE).edit().putBoolean("asked_phone", true).apply();
                activity.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 803);
                return;
            }
            case 5: {
                // Uses the same notification-settings intent as the kind 3 fallback, with no
                // permission attempt.
                activity.startActivitySafely(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                return;
            }
            case 6: {
                activity.openAppSettings();
                return;
            }
            default: {
                // Any kind not listed above opens the battery-optimization list.
                activity.startActivitySafely(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            }
        }
    }
}
