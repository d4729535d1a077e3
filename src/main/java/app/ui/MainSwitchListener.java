/*
 * Reacts to a switch toggle in one of two ways, chosen by the mode given at construction. Mode 0
 * saves the checked state as the "mini" flag in the "routing" preferences, ends the application's
 * lookup session if it is a simulation, and refreshes the overlay preview. Any other mode drives
 * hiding from recents. Turning it off, or turning it on once "recents_confirmed" is set, applies
 * at once. A first turn-on instead resets the switch and shows a confirmation dialog, whose
 * positive button (ConfirmDialogListener mode 7) does the actual enable.
 */
package app.ui;

import android.content.Context;
import android.widget.CompoundButton;

import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.MainActivity;

public final class MainSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;

    public MainSwitchListener(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                activity.getSharedPreferences("routing", Context.MODE_PRIVATE).edit().putBoolean("mini", isChecked).apply();
                CallLookupSession callLookupSession = ((CallGuardApplication) activity.getApplicationContext()).state;
                if (callLookupSession.simulation) {
                    callLookupSession.endSession();
                }
                activity.refreshOverlayPreview();
                return;
            default:
                // While syncingHideRecents is true, the change is ignored entirely and nothing is
                // saved or shown.
                if (!activity.syncingHideRecents) {
                    if (!isChecked || activity.prefs().getBoolean("recents_confirmed", false)) {
                        activity.applyHideRecents(isChecked);
                        return;
                    }
                    // The switch goes back off before the dialog appears. It ends up on only if
                    // the user confirms, through applyHideRecents(true) in ConfirmDialogListener
                    // mode 7.
                    activity.syncHideRecentsSwitch(false);
                    DialogStyler.createDialogBuilder(activity).setTitle(AppUtils.localize(activity, "隐藏前请确认")).setMessage(AppUtils.localize(activity, "如果手机支持后台锁定，建议先在最近任务里锁定 CallGuard Lite，再回来确认。隐藏只会移除任务卡片，不能保证后台常驻。可从桌面图标再次打开，在此关闭隐藏。")).setNegativeButton(AppUtils.localize(activity, "取消"), null).setPositiveButton(AppUtils.localize(activity, "确认隐藏"), new ConfirmDialogListener(activity, 7)).show();
                    return;
                }
                return;
        }
    }
}
