/*
 * Performs a tab or mode change when run. target is cast to the activity type the mode expects, so
 * a mismatched target throws ClassCastException.
 */
package app.ui;

import android.content.Context;

import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.CompatibilityActivity;
import com.altenex.callguard.MainActivity;

public final class DeferredAction implements Runnable {
    // Tagged union: mode 0 = switch the AppearanceActivity tab, 1 = store the compatibility mode and rebuild the page,
    // 2 = select a MainActivity tab.
    public final int mode;
    public final BaseSecureActivity target;
    public final int value;

    public DeferredAction(BaseSecureActivity target, int value, int mode) { this.mode = mode; this.target = target; this.value = value; }

    @Override
    public void run() {
        int tab = value;
        switch (mode) {
        case 0:
        AppearanceActivity a = (AppearanceActivity) target;
        // Scrolling to the top after the rebuild keeps the new tab from opening at the old scroll
        // offset.
        a.selectedTab = tab; a.rebuildControls(); a.controlsScroll.scrollTo(0, 0);
        break;
        case 1:
        CompatibilityActivity compat = (CompatibilityActivity) target;
        // lock_activity is removed every time a mode is stored. apply writes asynchronously.
        compat.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("compatibility_mode", tab).remove("lock_activity").apply();
        // Only mode 0 also turns off short_lock in the routing prefs; other modes leave it
        // unchanged.
        if (tab == 0) compat.getSharedPreferences("routing", Context.MODE_PRIVATE).edit().putBoolean("short_lock", false).apply();
        CallGuardApplication app = (CallGuardApplication) compat.getApplicationContext();
        // An active session, marked by a non-null state.context, is ended before the page is
        // rebuilt.
        if (app.state.context != null) app.state.endSession();
        compat.buildPage();
        break;
        default:
        ((MainActivity) target).selectTab(tab);
        }
    }
}
