/*
 * Shows a small floating prompt over the lock screen while a call rings, with Google and AI lookup
 * buttons, a button back to the ringing screen and a footer showing the auto-return time. It reads
 * and updates the shared CallLookupSession from the application. onCreate rejects stale or
 * non-matching sessions, registers itself in lockPromptRef and removes the overlay. Outside
 * touches and back report through onLockPromptResult, and the buttons report through
 * LockPromptClickListener. A task posted for the lock duration is removed in onDestroy, and onStop
 * ends the session if this prompt still owns it.
 */
package com.altenex.callguard;

import app.ui.CallLookupSession;
import app.ui.AppUtils;
import app.ui.LockPromptClickListener;
import app.ui.ActivityAction;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class LockPromptActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityAction timeoutTask = new ActivityAction(this, 1);
    public CallLookupSession callGuard;
    public String sessionId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session id from the intent is checked against the shared session here and in later
        // callbacks, so a prompt opened for an older call is turned away.
        sessionId = getIntent().getStringExtra("session");
        callGuard = ((CallGuardApplication) getApplicationContext()).state;
        // Only show for a live session whose event happened at most 1.5 s ago
        if (!callGuard.canAuthenticateFromLock(this, sessionId)
                || callGuard.lastEventTime < 0
                || SystemClock.elapsedRealtime() - callGuard.lastEventTime > 1500) {
            CallLookupSession.logEvent(this, "lock activity rejected: stale, delayed or not ringing");
            finish();
            return;
        }
        // Only one prompt is kept: an earlier instance still referenced is finished, and the weak
        // reference keeps the session from holding this activity alive after it is destroyed.
        LockPromptActivity previous = callGuard.lockPromptRef.get();
        if (previous != null && previous != this) previous.finish();
        callGuard.lockPromptRef = new WeakReference<>(this);
        callGuard.removeOverlay();
        setShowWhenLocked(true);
        Window window = getWindow();
        // With outside touches watched and the window not touch-modal, touches outside the small
        // window reach the screen behind it while this window still gets ACTION_OUTSIDE events;
        // not focusable leaves key focus with the window behind.
        window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setFinishOnTouchOutside(false);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Width in dp is the screen width minus 32, held between 132 and 180: a 360 dp screen
        // gives 328, capped at 180; a 150 dp screen gives 118, raised to 132.
        int width = Math.min(180, Math.max(132, getResources().getConfiguration().screenWidthDp - 32));
        int alpha = AppUtils.clampAlpha(settings.getInt("overlay_alpha", 94));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(CallLookupSession.dpToPx(this, 4), CallLookupSession.dpToPx(this, 4),
                CallLookupSession.dpToPx(this, 4), CallLookupSession.dpToPx(this, 4));
        GradientDrawable background = new GradientDrawable();
        // Turns the percentage alpha into the top byte of an ARGB color: 94 gives round(94 × 255 /
        // 100) = round(239.7) = 240, so the color becomes 0xF01B2730.
        background.setColor(Math.round(AppUtils.clampAlpha(alpha) * 255.0F / 100.0F) << 24 | 0x1b2730);
        background.setCornerRadius(CallLookupSession.dpToPx(this, 17));
        root.setBackground(background);

        LinearLayout queryRow = new LinearLayout(this);
        queryRow.setOrientation(LinearLayout.HORIZONTAL);
        Button google = CallLookupSession.createActionButton(this, "G", AppUtils.localize(this, "Google 查询"));
        google.setOnClickListener(new LockPromptClickListener(this, 0));
        LinearLayout.LayoutParams googleParams = new LinearLayout.LayoutParams(0,
                CallLookupSession.dpToPx(this, 52), 1);
        // The end margin is added only when the AI button will sit next to the Google button;
        // otherwise Google fills the row alone.
        if (settings.getBoolean("ai_enabled", true)) {
            googleParams.setMarginEnd(CallLookupSession.dpToPx(this, 4));
        }
        queryRow.addView(google, googleParams);
        if (settings.getBoolean("ai_enabled", true)) {
            Button ai = CallLookupSession.createActionButton(this, "AI", "AI");
            ai.setOnClickListener(new LockPromptClickListener(this, 1));
            queryRow.addView(ai, new LinearLayout.LayoutParams(0, CallLookupSession.dpToPx(this, 52), 1));
        }
        root.addView(queryRow, new LinearLayout.LayoutParams(-1, -2));

        Button ringing = CallLookupSession.createActionButton(this, "×  "
                + AppUtils.localize(this, "返回接听界面"), AppUtils.localize(this, "返回接听界面"));
        ringing.setTextSize(14);
        ringing.setMinHeight(CallLookupSession.dpToPx(this, 64));
        ringing.setMinimumHeight(CallLookupSession.dpToPx(this, 64));
        ringing.setPadding(CallLookupSession.dpToPx(this, 4), CallLookupSession.dpToPx(this, 6),
                CallLookupSession.dpToPx(this, 4), CallLookupSession.dpToPx(this, 6));
        ringing.setOnClickListener(new LockPromptClickListener(this, 2));
        LinearLayout.LayoutParams ringingParams = new LinearLayout.LayoutParams(-1, -2);
        ringingParams.topMargin = CallLookupSession.dpToPx(this, 4);
        root.addView(ringing, ringingParams);

        TextView footer = new TextView(this);
        footer.setText(getString(R.string.format_permission_header,
                AppUtils.localize(this, "自动返回"),
                getString(R.string.format_duration, AppUtils.getLockDuration(this))));
        footer.setTextColor(0xFFEEF4F6);
        footer.setTextSize(12);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, CallLookupSession.dpToPx(this, 4), 0, CallLookupSession.dpToPx(this, 4));
        root.addView(footer);

        setContentView(root);
        // The window sits at the left or right edge, centered vertically, depending on the left
        // setting, and its height wraps the content.
        window.setGravity((settings.getBoolean("left", false)
                ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        window.setLayout(CallLookupSession.dpToPx(this, width), LinearLayout.LayoutParams.WRAP_CONTENT);
        // The delay is the lock duration in seconds times 1000, so 8 seconds becomes 8000 ms; the
        // footer shows the same duration.
        mainHandler.postDelayed(timeoutTask, AppUtils.getLockDuration(this) * 1000L);
        CallLookupSession.logEvent(this, "lock activity created; timeout_s="
                + AppUtils.getLockDuration(this));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // An outside touch is consumed and reported as an "outside" result instead of being passed
        // to the view tree.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            if (callGuard != null) callGuard.onLockPromptResult(this, sessionId, "outside");
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onBackPressed() {
        if (callGuard != null) {
            callGuard.onLockPromptResult(this, sessionId, "back");
        } else {
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A resume after the session stopped qualifying closes the prompt instead of showing it
        // again.
        if (callGuard == null || !callGuard.canAuthenticateFromLock(this, sessionId)) {
            finish();
            return;
        }
        CallLookupSession.logEvent(this, "lock activity resumed");
    }

    @Override
    public final void onPause() {
        super.onPause();
        CallLookupSession.logEvent(this, "lock activity paused");
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (callGuard != null) {
            CallLookupSession.logEvent(this, "lock activity focus=" + hasFocus);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        CallLookupSession.logEvent(this, "lock activity stopped");
        if (callGuard != null) {
            String expected = sessionId;
            // Only the prompt still registered for the live session token ends it; a replaced
            // prompt or one for an older call just finishes without touching the current session.
            if (callGuard.lockPromptRef.get() == this && expected != null
                    && expected.equals(callGuard.sessionToken)
                    && expected.equals(callGuard.sessionToken)) {
                // Leaving the prompt counts as a user dismissal: the session is ended, then the
                // overlay and the prompt are removed.
                callGuard.dismissed = true;
                callGuard.endSession();
                callGuard.removeOverlay();
                callGuard.dismissLockPrompt();
            }
        }
        finish();
    }

    @Override
    public final void onDestroy() {
        // Removing the pending task keeps it from running after the activity is gone.
        mainHandler.removeCallbacks(timeoutTask);
        CallLookupSession app = callGuard;
        if (app != null) {
            // The reference is cleared only if it still points here, so a newer prompt's
            // registration survives this one's destruction.
            if (app.lockPromptRef.get() == this) app.lockPromptRef.clear();
            CallLookupSession.logEvent(this, "lock activity destroyed");
        }
        super.onDestroy();
    }
}
