/*
 * Dialog button handler that runs one of nine MainActivity actions, chosen by mode. Mode 0 clears
 * all number labels. Mode 1 resets overlay, display and theme preferences and then recreates the
 * activity. Both modes end the application's lookup session. Mode 4 clears the guide state and
 * marks onboarding seen. The other modes start the overlay guard, open appearance settings, mark
 * onboarding seen, show the smart query dialog, hide from recents or list excluded numbers. The
 * index of the clicked button is ignored.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.MainActivity;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ConfirmDialogListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                // Clearing inside a lock on AppUtils.class keeps it from running at the same time
                // as any other code that synchronizes on that class.
                synchronized (AppUtils.class) {
                    mainActivity.getSharedPreferences("labels", Context.MODE_PRIVATE).edit().clear().apply();
                }
                ((CallGuardApplication) mainActivity.getApplicationContext()).state.endSession();
                Toast.makeText(mainActivity, AppUtils.localize(mainActivity, "已清除"), Toast.LENGTH_SHORT).show();
                return;
            case 1:
                ((CallGuardApplication) mainActivity.getApplicationContext()).state.endSession();
                SharedPreferences.Editor edit = mainActivity.prefs().edit();
                String[] keys = {"overlay_enabled", "ai_enabled", "overlay_label", "notification_details", "left", "overlay_width", "overlay_alpha", "overlay_y", "timeout_seconds", "lock_activity", "compatibility_mode"};
                // The loop bound 11 equals the length of keys, so adding a key means changing both.
                for (int i = 0; i < 11; i++) {
                    edit.remove(keys[i]);
                }
                // copyKeys(20) yields theme key ids. Id 1 is skipped so its preference survives
                // the reset; every other id's key name is removed through the same editor.
                for (int id : ThemeConfig.copyKeys(20)) {
                    if (id != 1) {
                        edit.remove(ThemeConfig.keyName(id));
                    }
                }
                edit.apply();
                // The "routing" preferences are a separate file, so their three keys are reset
                // through their own editor.
                mainActivity.getSharedPreferences("routing", Context.MODE_PRIVATE).edit().remove("mini").remove("short_lock").remove("lock_duration").apply();
                // recreate rebuilds the activity, so its views are set up again from the reset
                // preferences.
                mainActivity.recreate();
                return;
            case 2:
                mainActivity.startOverlayGuard();
                return;
            case 3:
                mainActivity.startActivityForResult(new Intent(mainActivity, AppearanceActivity.class), 721);
                return;
            case 4:
                mainActivity.dialog = null;
                mainActivity.guideActive = false;
                mainActivity.pendingGuide = -1;
                mainActivity.markOnboardingSeen();
                return;
            case 5:
                mainActivity.markOnboardingSeen();
                return;
            case 6:
                mainActivity.showSmartQueryDialog();
                return;
            case 7:
                mainActivity.applyHideRecents(true);
                return;
            default:
                mainActivity.showExcludedNumbers();
                return;
        }
    }
}
