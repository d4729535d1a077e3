/*
 * Preference listener that schedules a refresh of MainActivity when the "history" key changes, but
 * only while the activity is resumed and showing tab 0 or 1.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Handler;

import com.altenex.callguard.MainActivity;

public final class HistoryPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MainActivity activity;

    public HistoryPrefsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("history".equals(key) && activity.resumed) {
            int tab = activity.currentTab;
            if (tab == 0 || tab == 1) {
                Handler handler = activity.mainHandler;
                MainActionRunnable pendingRefresh = activity.pendingRefresh;
                // Removing before posting merges a burst of history writes into one pending
                // refresh on the main handler, instead of queueing one per change.
                handler.removeCallbacks(pendingRefresh);
                handler.post(pendingRefresh);
            }
        }
    }
}
