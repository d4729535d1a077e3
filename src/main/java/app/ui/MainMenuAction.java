/*
 * Carries out one main-screen command on MainActivity, chosen by kind: opening other screens or
 * system settings, showing option dialogs, starting number searches, and driving a step-by-step
 * permission guide. Several kinds read or change the activity's shared fields dialog, guideActive,
 * guideAttempts, pendingGuide and lastNumber. Kinds 10, 19 and the default call
 * activity.dialog.dismiss(), so a dialog must already be set when they run.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.altenex.callguard.AboutActivity;
import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.BackupActivity;
import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.CompatibilityActivity;
import com.altenex.callguard.DiagnosticsActivity;
import com.altenex.callguard.MainActivity;
import com.altenex.callguard.QueryActivity;
import com.altenex.callguard.R;

public final class MainMenuAction implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainMenuAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            activity.startActivity(new Intent(activity, DiagnosticsActivity.class));
            break;
        case 1:
            activity.startActivity(new Intent(activity, AboutActivity.class));
            break;
        case 2:
            // This only asks for confirmation; the reset runs in ConfirmDialogListener kind 1 when
            // the positive button is pressed.
            DialogStyler.createDialogBuilder(activity)
                    .setTitle(AppUtils.localize(activity, "恢复默认显示设置"))
                    .setMessage(AppUtils.localize(activity, "仅恢复悬浮窗和提示显示设置，保留历史、备注、语言及保存期限。"))
                    .setNegativeButton(AppUtils.localize(activity, "取消"), null)
                    .setPositiveButton(AppUtils.localize(activity, "恢复"),
                    new app.ui.ConfirmDialogListener(activity, 1)).show();
            break;
        case 3:
            activity.openNotificationSettings();
            break;
        case 4:
            // Opens this app's own details page in system settings through a package: URI.
            activity.startSafely(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            break;
        case 5:
            activity.startSafely(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            break;
        case 6:
            // Test search for a fixed sample number tagged test_google; a missing browser raises
            // ActivityNotFoundException and only shows a toast.
            try {
                Intent intent = AppUtils.buildSearchIntentWithFallback(activity, "0612345678");
                QueryActivity.launchSearch(activity, intent, "test_google");
            } catch (ActivityNotFoundException error) {
                Toast.makeText(activity, AppUtils.localize(activity, "未找到浏览器"),
                        Toast.LENGTH_SHORT).show();
            }
            break;
        case 7: {
            final CallLookupSession state = ((CallGuardApplication) activity
                    .getApplicationContext()).state;
            // Only a simulated session is ended; a real one is left running.
            if (state.simulation) state.endSession();
            break;
        }
        case 8:
            activity.showSelfCheck();
            break;
        case 9:
            // Request code 721, distinct from the 720 used for the backup screen in kind 16.
            activity.startActivityForResult(new Intent(activity, AppearanceActivity.class), 721);
            break;
        case 10:
            // Unlike kind 13, this closes the current dialog first.
            activity.dialog.dismiss();
            activity.showLanguageDialog();
            break;
        case 11:
            activity.showSmartQueryDialog();
            break;
        case 12:
            activity.startActivity(new Intent(activity, CompatibilityActivity.class));
            break;
        case 13:
            activity.showLanguageDialog();
            break;
        case 14: {
            final CharSequence[] options = {
                AppUtils.localize(activity, "跟随系统"),
                AppUtils.localize(activity, "浅色"),
                AppUtils.localize(activity, "深色")
            };
            int checked = activity.prefs().getInt("ui_theme", 0);
            // An out-of-range stored theme is shown as 0; the option order matches stored values 0
            // system, 1 light, 2 dark.
            if (checked < 0 || checked > 2) checked = 0;
            DialogStyler.createDialogBuilder(activity)
                    .setTitle(AppUtils.localize(activity, "界面主题"))
                    .setSingleChoiceItems(options, checked,
                            new app.ui.PermissionClickListener(activity, checked, 2))
                    .setNegativeButton(AppUtils.localize(activity, "取消"), null).show();
            break;
        }
        case 15: {
            final int[] days = {1, 7, 30, 90};
            final CharSequence[] options = new CharSequence[days.length];
            // Preselects 30 days (index 2) unless the current retention equals a listed value,
            // e.g. 7 selects index 1; any unlisted value still shows 30.
            int checked = 2;
            for (int index = 0; index < days.length; index++) {
                options[index] = days[index] + " " + AppUtils.localize(activity, "天");
                if (days[index] == AppUtils.getRetentionDays(activity)) checked = index;
            }
            DialogStyler.createDialogBuilder(activity)
                    .setTitle(AppUtils.localize(activity, "历史保留期限"))
                    .setSingleChoiceItems(options, checked,
                            new app.ui.ClickAction(activity, days, 4))
                    .setNegativeButton(AppUtils.localize(activity, "取消"), null).show();
            break;
        }
        case 16:
            activity.startActivityForResult(new Intent(activity, BackupActivity.class), 720);
            break;
        case 17:
            // The next guide dialog appears only while the screen is resumed and alive, the guide
            // is running, no step is pending and no dialog is showing, so repeated calls do not
            // stack dialogs.
            if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()
                    && activity.guideActive && activity.pendingGuide < 0
                    && (activity.dialog == null || !activity.dialog.isShowing())) {
                int status = activity.permissionMask();
                final int seen = activity.guideAttempts;
                int target = -1;
                // first step that is neither granted nor already attempted
                for (int index = 0; index < 4; index++) {
                    // Bits 0 to 3 of status mark granted steps and of guideAttempts tried ones;
                    // e.g. status 0b0101 with seen 0b0010 gives 0b0111, so step 3 is chosen.
                    if (((status | seen) & (1 << index)) == 0) {
                        target = index;
                        break;
                    }
                }
                // Every step is granted or tried, so the guide ends and onboarding is marked seen
                // before the summary dialog.
                if (target < 0) {
                    activity.guideActive = false;
                    activity.markOnboardingSeen();
                    // Reported complete when bit 0 and at least one of bits 1 or 2 are set.
                    final String message = (status & 1) != 0 && (status & 6) != 0
                            ? AppUtils.localize(activity, "基本设置已完成，可以开始使用。")
                            : AppUtils.localize(activity, "部分权限尚未开启，可稍后从首页继续设置。");
                    DialogStyler.createDialogBuilder(activity)
                            .setTitle(AppUtils.localize(activity, "授权引导"))
                            .setMessage(message)
                            .setNeutralButton(AppUtils.localize(activity, "模拟来电"),
                            new app.ui.ConfirmDialogListener(activity, 2))
                            .setNegativeButton(AppUtils.localize(activity, "外观与个性化"),
                            new app.ui.ConfirmDialogListener(activity, 3))
                            .setPositiveButton(AppUtils.localize(activity, "完成"), null).show();
                    break;
                }
                // Both arrays are indexed by target and go through AppUtils.localize before
                // display.
                final String[] localizedTitles = {"来电识别", "通知", "悬浮窗", "电话状态（可选）"};
                final String[] localizedBodies = {
                    "允许系统将陌生来电交给本应用识别；不会拦截或录音。",
                    "允许显示备用查询通知。拒绝后仍可使用已授权的悬浮窗。",
                    "若系统未随来电识别自动授权，请在系统列表中选择 CallGuard Lite 并允许显示，返回后自动检查。",
                    "可选：用于接听或挂断后及时关闭查询提示；不读取通讯录。"
                };
                // Stored in activity.dialog so the isShowing guard sees it on the next call;
                // continue and skip both give the step index to PermissionClickListener.
                activity.dialog = DialogStyler.createDialogBuilder(activity)
                        .setTitle(activity.getString(R.string.format_guide_step, AppUtils.localize(activity, "授权引导"),
                        target + 1, AppUtils.localize(activity, localizedTitles[target])))
                        .setMessage(AppUtils.localize(activity, localizedBodies[target]))
                        .setPositiveButton(AppUtils.localize(activity, "继续授权"),
                        new app.ui.PermissionClickListener(activity, target, 0))
                        .setNeutralButton(AppUtils.localize(activity, "跳过此项"),
                        new app.ui.PermissionClickListener(activity, target, 1))
                        .setNegativeButton(AppUtils.localize(activity, "稍后设置"),
                        new app.ui.ConfirmDialogListener(activity, 4))
                        .setOnCancelListener(new app.ui.DialogCancelListener(activity, 0))
                        .create();
                activity.dialog.show();
            }
            break;
        case 18: {
            final CallLookupSession state = ((CallGuardApplication) activity
                    .getApplicationContext()).state;
            final Context context = activity.getApplicationContext();
            // Posted to the main handler, so it runs after this action returns, with the
            // application context rather than the activity.
            CallLookupSession.mainHandler.post(new ActivityTask(state, context.getApplicationContext(), 8));
            break;
        }
        case 19:
            activity.dialog.dismiss();
            // Restarts the guide only if it is not running or is waiting on a pending step,
            // clearing attempts and the pending step before the refresh.
            if (!activity.guideActive || activity.pendingGuide >= 0) {
                activity.guideActive = true;
                activity.guideAttempts = 0;
                activity.pendingGuide = -1;
                activity.scheduleRefresh();
            }
            break;
        case 20:
            activity.startActivity(new Intent(activity, CompatibilityActivity.class));
            break;
        case 21:
            MainActivity.requestScreeningRole(activity);
            break;
        case 22:
            activity.startSafely(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
            break;
        case 23:
            // A runtime request is made only on API 33+, when the permission is missing and
            // shouldRequestPermission allows it for the asked_notification key; otherwise
            // notification settings open.
            if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    && activity.shouldRequestPermission(
                    Manifest.permission.POST_NOTIFICATIONS, "asked_notification")) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
            } else {
                activity.openNotificationSettings();
            }
            break;
        case 24:
            MainActivity.requestPhoneStatePermission(activity);
            break;
        case 25:
            // Same restart as kind 19, without dismissing a dialog.
            if (!activity.guideActive || activity.pendingGuide >= 0) {
                activity.guideActive = true;
                activity.guideAttempts = 0;
                activity.pendingGuide = -1;
                activity.scheduleRefresh();
            }
            break;
        case 26: {
            // No search without a recent number, on a locked screen, or with history turned off
            // (on by default).
            if (activity.lastNumber.isEmpty() || CallLookupSession.isScreenLocked(activity)
                    || !activity.prefs().getBoolean("history", true)) break;
            try {
                final Intent intent = AppUtils.buildSearchIntentWithFallback(activity, activity.lastNumber);
                QueryActivity.launchSearch(activity, intent, "recent_google");
            } catch (RuntimeException error) {
                Toast.makeText(activity, AppUtils.localize(activity, "未找到浏览器"),
                        Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case 27: {
            if (activity.lastNumber.isEmpty()) break;
            activity.startActivity(new Intent(activity, QueryActivity.class)
                    .putExtra("number", activity.lastNumber));
            break;
        }
        case 28: {
            final LinearLayout content = activity.ui.createVerticalLayout();
            content.setPadding(activity.dpToPx(20), activity.dpToPx(8), activity.dpToPx(20), 0);
            final EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setHint(AppUtils.localize(activity, "输入电话号码"));
            activity.ui.styleEditText(input);
            activity.ui.addWithBottomMargin(content, input, 0);
            // The OK button is built without a listener; the dialog and the input field go to
            // DialogShowListener, which runs once the dialog is shown.
            final AlertDialog dialog = DialogStyler.createDialogBuilder(activity)
                    .setTitle(AppUtils.localize(activity, "手动号码查询"))
                    .setView(content)
                    .setNegativeButton(AppUtils.localize(activity, "取消"), null)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnShowListener(new app.ui.DialogShowListener(activity, dialog, input));
            dialog.show();
            break;
        }
        // Also reached by any kind above 28 or below 0.
        default:
            activity.dialog.dismiss();
            activity.showSmartQueryDialog();
            break;
        }
    }

}
