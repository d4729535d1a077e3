/*
 * Switch-change handler whose kind picks the target: kind 0 stores the short-lock flag for a
 * CompatibilityActivity, and any other kind re-filters a CallHistoryView.
 */
package app.ui;

import android.content.Context;
import android.widget.CompoundButton;

import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.CompatibilityActivity;

    public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
        public final int kind;
        public final Object target;

        public ToggleListener(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (kind) {
                case 0: {
                    CompatibilityActivity compatibilityActivity = (CompatibilityActivity)target;
                    // The flag is saved in the "routing" preferences with apply(), which updates
                    // memory at once and writes to disk asynchronously, so the scheduler can be
                    // invalidated right away.
                    compatibilityActivity.getSharedPreferences("routing", Context.MODE_PRIVATE).edit().putBoolean("short_lock", isChecked).apply();
                    CallLookupSession scheduler = ((CallGuardApplication)compatibilityActivity.getApplicationContext()).state;
                    // The change reaches the application's scheduler through endSession() only
                    // when it has a current entry; otherwise only the stored preference changes.
                    if (scheduler.context != null) {
                        scheduler.endSession();
                    }
                    break;
                }
                default: {
                    ((CallHistoryView)target).applyFilter();
                }
            }
        }
    }
