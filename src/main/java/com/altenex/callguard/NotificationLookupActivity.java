/*
 * Runs a Google or AI lookup for the current call number when started from a notification or from
 * the locked-screen overlay, then finishes without a layout of its own. onCreate checks that the
 * shared session still allows the action. On a locked screen it asks the keyguard to dismiss and
 * hands the session and action to KeyguardDismissHandler; otherwise it goes straight to
 * dispatchQuery. attemptLookup rechecks the lock after short delays, and dispatchQuery applies the
 * remaining checks, launches the query and reports the result back to the session.
 */
package com.altenex.callguard;

import app.ui.KeyguardDismissHandler;
import app.ui.LookupTask;
import app.ui.CallLookupSession;
import app.ui.AppUtils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

public final class NotificationLookupActivity extends Activity {
    public static final int INITIAL_ATTEMPT = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity never replays the lookup; it just closes.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        String action = getIntent().getStringExtra("action");
        String session = getIntent().getStringExtra("session");
        CallLookupSession app = ((CallGuardApplication) getApplicationContext()).state;
        if (!app.isPresentationAllowed(this, session, action)) {
            showExpired();
            return;
        }
        if (CallLookupSession.isScreenLocked(this)) {
            // While the screen is locked, only launches marked as coming from the locked overlay
            // may proceed, and only if the keyguard really is locked.
            if (!getIntent().getBooleanExtra("from_locked_overlay", false)) {
                showExpired();
                return;
            }
            KeyguardManager keyguard = getSystemService(KeyguardManager.class);
            if (keyguard == null || !keyguard.isKeyguardLocked()) {
                showExpired();
                return;
            }
            setShowWhenLocked(true);
            // If the dismiss request throws, the activity finishes without the expired toast.
            try {
                keyguard.requestDismissKeyguard(this,
                        new KeyguardDismissHandler(this, session, action));
            } catch (RuntimeException ignored) {
                finish();
            }
            return;
        }
        dispatchQuery(session, action,
                getIntent().getBooleanExtra("from_locked_overlay", false));
    }

    /**
     * attempt counts the checks already made: 0 and 1 schedule another check through LookupTask
     * after 150 ms, while 2 or more with the screen still locked gives up with the expired toast.
     */
    public final void attemptLookup(int attempt, String session, String action) {
        if (isFinishing() || isDestroyed()) return;
        CallLookupSession app = ((CallGuardApplication) getApplicationContext()).state;
        if (!app.isPresentationAllowed(this, session, action)) {
            showExpired();
            return;
        }
        if (!CallLookupSession.isScreenLocked(this)) {
            dispatchQuery(session, action, true);
        } else if (attempt < 2) {
            // Keyguard may still be going away; check again shortly
            new Handler(Looper.getMainLooper()).postDelayed(
                    new LookupTask(this, session, action, attempt), 150);
        } else {
            showExpired();
        }
    }

    public final void dispatchQuery(String session, String action, boolean fromLockedOverlay) {
        CallLookupSession app = ((CallGuardApplication) getApplicationContext()).state;
        String number = null;
        // A number is produced only on this path: with no context in the session or no call-state
        // access, the display window check, the repeat-call check, a google or ai action, and the
        // ai_enabled setting for ai must all pass.
        if (app.context == null || !app.canQueryCallState(this)) {
            boolean request = AppUtils.isWindowActive(app.simulation,
                    CallLookupSession.isCallScreeningRoleHeld(this),
                    app.deadline, SystemClock.elapsedRealtime(), CallLookupSession.isScreenLocked(this),
                    getSharedPreferences("settings", MODE_PRIVATE)
                            .getBoolean("enabled", true))
                    && AppUtils.isRepeatCall(app.sessionToken, session,
                    app.deadline, SystemClock.elapsedRealtime(), CallLookupSession.isScreenLocked(this))
                    && ("google".equals(action)
                    || "ai".equals(action))
                    && (!"ai".equals(action)
                    || getSharedPreferences("settings", MODE_PRIVATE)
                            .getBoolean("ai_enabled", true));
            if (request) {
                if (app.number != null) {
                    boolean google = "google".equals(action);
                    long realtime = SystemClock.elapsedRealtime();
                    // Google and AI keep separate last-query times, so one of each may run, but a
                    // second tap of the same kind that the debounce check rejects is logged and
                    // dropped.
                    boolean allowed = AppUtils.isDebounceElapsed(
                            google ? app.lastGoogleQueryTime : app.lastAiQueryTime,
                            realtime);
                    if (allowed) {
                        // The time is stored before launching, so even a launch that fails starts
                        // the debounce.
                        if (google) app.lastGoogleQueryTime = realtime;
                        else app.lastAiQueryTime = realtime;
                        number = app.number;
                    } else {
                        CallLookupSession.logEvent(this, "notification duplicate or inactive query suppressed");
                    }
                } else {
                    CallLookupSession.logEvent(this, "notification duplicate or inactive query suppressed");
                }
            }
        } else {
            // When call state can be queried, the session is expired instead and no number is set,
            // so the expired toast follows.
            app.endSession();
        }
        if (number == null) {
            showExpired();
            return;
        }
        try {
            if ("google".equals(action)) {
                // Google opens a search intent directly, and both source tags end in _google,
                // which makes launchSearch record its timing; AI opens QueryActivity with the
                // number.
                QueryActivity.launchSearch(this, AppUtils.buildSearchIntentWithFallback(this, number),
                        fromLockedOverlay ? "locked_overlay_google" : "notification_google");
            } else {
                startActivity(new Intent(this, QueryActivity.class)
                        .putExtra("number", number));
            }
            app.onRemoteResult(session, action, true);
            CallLookupSession.logEvent(getApplicationContext(),
                    fromLockedOverlay ? "locked overlay query launched" : "notification query launched");
        } catch (RuntimeException error) {
            app.onRemoteResult(session, action, false);
            CallLookupSession.logEvent(getApplicationContext(),
                    "query dispatch failed: " + error.getClass().getSimpleName());
            Toast.makeText(this, AppUtils.localize(this, "未找到可用应用"), Toast.LENGTH_SHORT).show();
        } finally {
            // The activity closes here whether the launch succeeded or threw.
            finish();
        }
    }

    public final void showExpired() {
        Toast.makeText(this, AppUtils.localize(this, "查询提示已失效，请从历史或手动查询"),
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
