/*
 * Runnable that carries out one of nine MainActivity actions selected by mode. Modes 0 and 5
 * switch tabs. Modes 2 and 4 dismiss the current dialog, then either open appearance settings or
 * mark onboarding seen and start the overlay guard. Modes 3 and 6 open compatibility or system
 * settings, and mode 7 shows onboarding. Mode 1 refreshes whichever of the first two tabs is
 * showing. The default mode asks for confirmation before deleting all number labels.
 */
package app.ui;

import android.content.Intent;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.CompatibilityActivity;
import com.altenex.callguard.MainActivity;

public final class MainActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                mainActivity.selectTab(1);
                return;
            case 1:
                // Does nothing unless the activity is resumed. Tab 1 reloads the history list if
                // its controller exists, tab 0 refreshes the recent-call view, and other tabs are
                // left alone.
                if (mainActivity.resumed) {
                    if (mainActivity.currentTab == 1) {
                        CallHistoryView callHistoryView = mainActivity.historyController;
                        if (callHistoryView != null) {
                            callHistoryView.reload();
                        }
                    }
                    if (mainActivity.currentTab == 0) {
                        mainActivity.refreshRecentCall();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                mainActivity.dialog.dismiss();
                // Request code 721 identifies this launch when AppearanceActivity returns its
                // result. ConfirmDialogListener mode 3 uses the same code.
                mainActivity.startActivityForResult(new Intent(mainActivity, AppearanceActivity.class), 721);
                return;
            case 3:
                mainActivity.startActivity(new Intent(mainActivity, CompatibilityActivity.class));
                return;
            case 4:
                mainActivity.dialog.dismiss();
                mainActivity.markOnboardingSeen();
                mainActivity.startOverlayGuard();
                return;
            case 5:
                mainActivity.selectTab(2);
                return;
            case 6:
                mainActivity.startSafely(new Intent("android.settings.SETTINGS"));
                return;
            case 7:
                mainActivity.showOnboardingDialog();
                return;
            default:
                // The positive button hands off to ConfirmDialogListener mode 0, which clears the
                // "labels" preferences. Cancel does nothing.
                DialogStyler.createDialogBuilder(mainActivity).setMessage(AppUtils.localize(mainActivity, "删除全部号码备注？")).setNegativeButton(AppUtils.localize(mainActivity, "取消"), null).setPositiveButton(AppUtils.localize(mainActivity, "删除"), new ConfirmDialogListener(mainActivity, 0)).show();
                return;
        }
    }
}
