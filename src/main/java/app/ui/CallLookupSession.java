/*
 * Runs one incoming-call presentation at a time. presentIncomingCall ends any earlier session,
 * then records the number, a new sessionId value and a random session token, shows a floating
 * overlay, posts a lookup notification, registers screen-state and per-subscription call-state
 * callbacks, and schedules an auto-close at a clamped deadline. Tasks and listeners are built with
 * the sessionId or token they belong to; showOverlay, scheduleOverlayTask and the token checks
 * compare against the current values so that work from an older session is dropped. Overlay taps,
 * notification actions and the lock prompt all pass through presentation, debounce and token
 * checks before a lookup launches. endSession releases everything a session acquired.
 */
package app.ui;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altenex.callguard.LockPromptActivity;
import com.altenex.callguard.NotificationLookupActivity;
import com.altenex.callguard.QueryActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Coordinates the overlay, notification and call tracking for an incoming call. */
public final class CallLookupSession {
    /**
     * Timeouts and overlay retries are posted here on the main looper. They are cancelled with
     * removeCallbacks using the same Runnable instances kept in pendingTimeout and overlayTask.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This pool has at most one thread, which exits after 5 idle seconds, and a queue of one slot.
     * If a task arrives while one runs and one waits, DiscardOldestPolicy drops the waiting task,
     * so only the newest pending auto-search check survives.
     */
    public static final ThreadPoolExecutor queryExecutor = new ThreadPoolExecutor(
            0, 1, 5L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * A single thread runs log records and history entries in submission order, off the caller's
     * thread.
     */
    public static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();
    public LinearLayout overlayLayout;
    public WindowManager windowManager;
    public Context context;
    public CallMonitor phoneCallMonitor;
    /**
     * Both presentIncomingCall and endSession advance this value. For example, if it is 4, the
     * endSession call inside presentIncomingCall makes it 5 and the new session's token becomes 6.
     * Tasks holding 4 or 5 then no longer match.
     */
    public long sessionId;
    public boolean simulation;
    public boolean launching;
    public long lastGoogleQueryTime;
    public long lastAiQueryTime;
    public long lastLockAuthTime;
    /**
     * This is the auto-close task for the current deadline. endSession removes it from mainHandler
     * and clears it.
     */
    public SessionTimeoutTask pendingTimeout;
    public PendingIntent googleAction;
    public PendingIntent aiAction;
    public ScreenStateReceiver screenReceiver;
    public WakeCheckTask overlayTask;
    public boolean dismissed;
    /**
     * Holds the gate value (1 or 2) the current overlay was added with, or 0 when no overlay is
     * attached. presentIncomingCall compares it with a fresh computeOverlayGate result to decide
     * whether to retry.
     */
    public int overlayMode;
    public boolean lockPromptReady;
    public boolean lockChecked;
    public long lastEventTime;
    /**
     * The reference is weak, so a finished prompt activity is not kept alive. dismissLockPrompt
     * clears it.
     */
    public WeakReference<LockPromptActivity> lockPromptRef;
    public String number;
    public long startTime;
    /**
     * Elapsed-realtime millisecond at which the session auto-closes. It is 0 when no session is
     * active.
     */
    public long deadline;
    /**
     * A random UUID per session. It is embedded in lookup intent data and extras, and callbacks
     * compare incoming tokens with it to reject results from ended sessions.
     */
    public String sessionToken;
    public Notification.Builder notificationBuilder;

    // ── Helpers ────────────────────────────────────────────────────────────

    public static void storeAutoSearchResult(Context ctx, String result) {
        // apply() writes asynchronously, so a reader may briefly see the previous "auto_result"
        // value.
        ctx.getSharedPreferences("local", Context.MODE_PRIVATE).edit()
                .putString("auto_result", result).apply();
        logEvent(ctx, "auto search result=".concat(result));
    }

    /**
     * Rounds to the nearest pixel. For example, 12 dp at density 2.75 gives 33 px.
     */
    public static int dpToPx(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static void logEvent(Context ctx, String message) {
        // The application context is captured, so the queued runnable does not hold an activity.
        Context app = ctx.getApplicationContext();
        Log.i("CallGuard", message);
        // The message goes to logcat immediately and is then handed to logExecutor as a
        // ActivityTask of kind 7.
        logExecutor.execute(new ActivityTask(app, message, 7));
    }

    public static boolean isCallScreeningRoleHeld(Context c) {
        // If the role service is unavailable, the result is false.
        RoleManager rm = c.getSystemService(RoleManager.class);
        return rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /** Present an incoming call and start the auto-close session. */
    public final void presentIncomingCall(Context ctx, String num, boolean sim,
            long eventTime) {
        // A number that normalizes to empty is ignored entirely; the current session is left
        // untouched.
        if (AppUtils.normalizePhoneNumber(num).isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        // Repeat presentations of the same real number are suppressed. For example, a second call
        // 800 ms after the first is always ignored. One 3000 ms later is ignored only while the
        // monitor still reports ringing or active.
        if (!sim && context != null && !simulation && num.equals(number)) {
            long age = now - startTime;
            boolean ringing = phoneCallMonitor != null && phoneCallMonitor.isRingingOrActive();
            if (age >= 0 && (age < 1500 || ringing)) {
                logEvent(ctx, "duplicate presentation ignored");
                return;
            }
        }

        // History is recorded only for real calls and only while the "history" setting is on
        // (default true). This happens before the previous session is torn down.
        if (!sim) {
            Context app = ctx.getApplicationContext();
            if (!app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getBoolean("history", true)) {
                logEvent(app, "history disabled");
            } else {
                logExecutor.execute(new ActionTask(app, num,
                        System.currentTimeMillis(), 0));
            }
        }

        // endSession must run before the new fields are assigned, because it nulls context,
        // number and the token and advances sessionId.
        endSession();
        context = ctx;
        simulation = sim;
        number = num;
        startTime = now;
        long token = sessionId + 1;
        sessionId = token;
        sessionToken = UUID.randomUUID().toString();
        SharedPreferences settings = ctx.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);
        // The setting is clamped to 30–120 seconds, default 60. A stored 10 becomes 30 and 200
        // becomes 120. With 60, the deadline is now + 60000 ms.
        int timeout = Math.max(30, Math.min(120, settings.getInt("timeout_seconds", 60)));
        deadline = now + timeout * 1000L;
        boolean locked = isScreenLocked(ctx);

        // Converts the elapsed-realtime event stamp to wall-clock time. An event 400 ms ago
        // becomes currentTimeMillis() - 400. A stamp in the future counts as zero lag.
        long wallAtEvent = System.currentTimeMillis()
                - Math.max(0L, now - eventTime);
        // This runs after simulation and deadline are set and dismissed is reset,
        // because computeOverlayGate reads all three.
        int uiGate = computeOverlayGate(ctx);
        logEvent(ctx, "UI gate: enabled=" + settings.getBoolean("overlay_enabled", true)
                + " permission=" + Settings.canDrawOverlays(ctx)
                + " locked_or_screen_off=" + locked);
        // The token equals sessionId at this point, so only the gate and number can stop
        // the overlay here.
        boolean shown = showOverlay(ctx, token, uiGate);
        // Measured from the event whether or not the overlay appeared; the log label says which
        // case applies.
        long uiMs = SystemClock.elapsedRealtime() - eventTime;
        logEvent(ctx, (sim ? "simulation " : "incoming ") + "overlay=" + shown
                + (shown ? " event_to_ui_ms=" : " event_to_decision_ms=") + uiMs);
        // Latency is recorded only for real calls whose overlay was shown in the unlocked gate 1.
        if (!sim && shown && uiGate == 1) {
            logExecutor.execute(new RealMsRecorder(ctx, uiMs));
        }

        // When the overlay is visible and the screen unlocked, postNotification prefers the
        // low-importance backup channel. Otherwise it prefers the high-importance alert channel.
        boolean headsUp = shown && !locked;
        // A notification failure is logged and does not stop the rest of session setup.
        try { postNotification(ctx, num, headsUp, sim); }
        catch (RuntimeException e) {
            logEvent(ctx, "notification error: " + e.getClass().getSimpleName());
        }

        // The receiver is built with this session's token.
        screenReceiver = new ScreenStateReceiver(this, token, ctx, sim);
        try {
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Simulations listen only for screen-off. Real calls also watch screen-on and
            // user-present.
            if (!sim) {
                f.addAction(Intent.ACTION_SCREEN_ON);
                f.addAction(Intent.ACTION_USER_PRESENT);
            }
            // API 33 and later require an export flag on runtime receivers; this one is registered
            // as not exported.
            if (Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(screenReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(screenReceiver, f);
        } catch (RuntimeException e) {
            // Cleared so endSession does not try to unregister a receiver that was never
            // registered.
            screenReceiver = null;
            logEvent(ctx, "screen event registration failed");
        }
        // A retry is scheduled when the device is locked or the gate now differs from the one the
        // overlay was added with. For example, with the screen off, no overlay is added
        // (overlayMode 0), but locked is true, so a retry still starts.
        if (!sim && (locked || computeOverlayGate(ctx) != overlayMode)) scheduleOverlayTask(token);

        // Kind 0 is the deadline close. The delay is recomputed after setup time and clamped at 0.
        pendingTimeout = new SessionTimeoutTask(this, token, ctx, 0);
        mainHandler.postDelayed(pendingTimeout,
                Math.max(0L, deadline - SystemClock.elapsedRealtime()));

        // The labeled block lets any permission or service failure skip the rest of call-state
        // registration; the timeout above stays as the fallback.
        registration:
        {
            if (!sim && ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                // The monitor gets two more close tasks for this token, of kinds 1 and 2.
                CallMonitor monitor = new CallMonitor(ctx,
                        new SessionTimeoutTask(this, token, ctx, 1),
                        new SessionTimeoutTask(this, token, ctx, 2));
                phoneCallMonitor = monitor;
                Context monitorContext = monitor.context;
                CacheState tracker = monitor.tracker;
                if (monitorContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Clearing callbacksReliable records that call-state callbacks cannot be
                    // relied on for this session.
                    tracker.callbacksReliable = false;
                    logEvent(monitorContext, "phone state permission unavailable; timeout fallback");
                    break registration;
                }
                TelephonyManager telephony = monitorContext.getSystemService(TelephonyManager.class);
                // If there is no telephony service, registration stops without marking callbacks
                // unreliable.
                if (telephony == null) break registration;
                ArrayList<Integer> subscriptionIds = new ArrayList<>();
                try {
                    SubscriptionManager sm = monitorContext.getSystemService(SubscriptionManager.class);
                    // A missing SubscriptionManager leaves the list empty, which falls through to
                    // the default-subscription entry below.
                    List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
                    if (infos != null) {
                        for (SubscriptionInfo info : infos) {
                            subscriptionIds.add(info.getSubscriptionId());
                        }
                    }
                } catch (SecurityException e) {
                    tracker.callbacksReliable = false;
                    logEvent(monitorContext, "subscription permission unavailable");
                    break registration;
                } catch (RuntimeException e) {
                    // Other failures do not abort; registration continues, using the default
                    // subscription if nothing was listed.
                    tracker.callbacksReliable = false;
                }
                // Fall back to the default subscription when none could be listed.
                if (subscriptionIds.isEmpty()) {
                    // The id -1 selects the unscoped TelephonyManager in the loop below.
                    subscriptionIds.add(-1);
                    tracker.callbacksReliable = false;
                }
                // Every subscription is seeded with state -1 before any callback is registered.
                for (Integer id : subscriptionIds) {
                    tracker.subscriptionStates.put(id, -1);
                }
                for (Integer id : subscriptionIds) {
                    int subscriptionId = id;
                    // Permission is rechecked before each registration; once it is missing, no
                    // further subscriptions are registered.
                    if (monitorContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        tracker.callbacksReliable = false;
                        break;
                    }
                    TelephonyManager manager;
                    try {
                        // A negative id uses the base manager; any other id uses a manager scoped
                        // to that subscription.
                        manager = subscriptionId < 0 ? telephony
                                : telephony.createForSubscriptionId(subscriptionId);
                    } catch (SecurityException e) {
                        tracker.callbacksReliable = false;
                        logEvent(monitorContext, "phone callback permission unavailable");
                        continue;
                    } catch (RuntimeException e) {
                        tracker.callbacksReliable = false;
                        logEvent(monitorContext, "phone callback unavailable");
                        continue;
                    }
                    try {
                        // API 31 and later register a callback through AppUtils, which returns its
                        // cleanup. Older versions use a PhoneStateListener, whose unlisten step is
                        // wrapped as ActivityTask kind 5.
                        if (Build.VERSION.SDK_INT >= 31) {
                            monitor.cleanups.add(AppUtils.registerCallStateCallback(
                                    manager, monitorContext, subscriptionId, monitor));
                        } else {
                            LegacyCallStateListener listener =
                                    new LegacyCallStateListener(monitor, subscriptionId);
                            manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                            // Each cleanup is stored so endSession can unregister it.
                            monitor.cleanups.add(new ActivityTask(manager, listener, 5));
                        }
                    } catch (SecurityException e) {
                        tracker.callbacksReliable = false;
                        logEvent(monitorContext, "phone callback permission unavailable");
                    } catch (RuntimeException e) {
                        tracker.callbacksReliable = false;
                        logEvent(monitorContext, "phone callback unavailable");
                    }
                }
            }
        }

        // Auto search is attempted at most once per session, since lockChecked is reset only by
        // endSession. The checks run in order and the first one that applies is stored as the
        // result.
        if (!sim && !lockChecked && AppUtils.isAutoHomeEnabled(ctx)) {
            lockChecked = true;
            if (AppUtils.isSkipped(ctx, number)) {
                storeAutoSearchResult(ctx, "excluded");
            } else if (!AppUtils.isWithinLimit(SystemClock.elapsedRealtime() - eventTime)) {
                storeAutoSearchResult(ctx, "stale");
            } else if (locked || isScreenLocked(ctx)) {
                storeAutoSearchResult(ctx, "locked");
            } else if (!AppUtils.hasUsageStatsAccess(ctx)) {
                storeAutoSearchResult(ctx, "permission");
            } else {
                // The check runs on queryExecutor, so a newer submission can evict one that is
                // still waiting.
                queryExecutor.execute(new DelayedCheckTask(this, ctx, wallAtEvent, token, eventTime));
            }
        }
    }

    /** Release all live resources for the active foreground presentation. */
    public final void endSession() {
        // Advanced first, so tasks or listeners carrying the old token stop matching before
        // teardown continues.
        sessionId++;
        cancelOverlayTask();
        dismissLockPrompt();
        lockPromptReady = false;
        lastEventTime = -1L;
        lockChecked = false;
        dismissed = false;
        if (pendingTimeout != null) { mainHandler.removeCallbacks(pendingTimeout); pendingTimeout = null; }
        removeOverlay();
        CallMonitor monitor = phoneCallMonitor;
        if (monitor != null) {
            // released is set before the cleanups run.
            monitor.released = true;
            ArrayList<Runnable> cleanups = monitor.cleanups;
            for (Runnable cleanup : cleanups) {
                // Each cleanup is isolated; one failure does not stop the remaining
                // unregistrations.
                try { cleanup.run(); }
                catch (RuntimeException ignored) { }
            }
            cleanups.clear();
            phoneCallMonitor = null;
        }
        // Without a context there is no receiver to unregister and no notification to cancel.
        if (context != null) {
            if (screenReceiver != null)
                try { context.unregisterReceiver(screenReceiver); }
                catch (RuntimeException ignored) { }
            // Id 101 is the same id used by postNotification and refreshNotificationTimeout.
            try { context.getSystemService(NotificationManager.class).cancel(101); }
            catch (RuntimeException ignored) { }
        }
        screenReceiver = null;
        context = null;
        number = null;
        simulation = false;
        launching = false;
        lastGoogleQueryTime = -1L;
        lastAiQueryTime = -1L;
        lastLockAuthTime = -1L;
        sessionToken = null;
        deadline = 0L;
        notificationBuilder = null;
        // Cancelling the pending intents disables the actions of any notification still shown from
        // this session.
        if (googleAction != null) { googleAction.cancel(); googleAction = null; }
        if (aiAction != null) { aiAction.cancel(); aiAction = null; }
    }

    // ── Unlock authentication ──────────────────────────────────────────────

    public final void onLockPromptResult(LockPromptActivity activity, String token, String outcome) {
        // The result counts only when it comes from the tracked prompt activity and carries the
        // active token.
        boolean current = lockPromptRef.get() == activity
                && token != null && token.equals(sessionToken);
        // This is evaluated before dismissal, because setting dismissed below would make
        // canAuthenticateFromLock return false.
        boolean inCall = current && canAuthenticateFromLock(activity, token);
        if (current) {
            if (token != null && token.equals(sessionToken)) {
                dismissed = true;
                cancelOverlayTask();
                removeOverlay();
                dismissLockPrompt();
            }
            logEvent(activity, "lock prompt returned: ".concat(outcome));
        } else if (!activity.isFinishing()) {
            activity.finish();
        }
        // After a valid prompt, the system in-call screen is requested if a call is still reported
        // in progress.
        if (inCall && context != null && !canQueryCallState(activity)
                && activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                TelecomManager tm = activity.getSystemService(TelecomManager.class);
                if (tm != null && tm.isInCall()) tm.showInCallScreen(false);
            } catch (SecurityException e) {
                logEvent(activity, "native phone foreground permission unavailable");
            } catch (RuntimeException e) {
                logEvent(activity, "native phone foreground request unavailable");
            }
        }
    }

    public final void dismissLockPrompt() {
        LockPromptActivity previous = lockPromptRef.get();
        // The reference is cleared before finishing, so callbacks from the finishing activity no
        // longer match lockPromptRef.
        lockPromptRef.clear();
        if (previous != null && !previous.isFinishing()) previous.finish();
    }

    public final void onLockPromptAuthenticated(LockPromptActivity activity, String token, String action) {
        // The prompt must be the tracked one, lock authentication must be possible, and the action
        // must be presentable; otherwise the prompt just finishes.
        if (lockPromptRef.get() != activity || !canAuthenticateFromLock(activity, token)
                || !isPresentationAllowed(activity, token, action)) {
            activity.finish();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Within the debounce window the call returns without launching or finishing the prompt.
        if (!AppUtils.isDebounceElapsed(lastLockAuthTime, now)) return;
        lastLockAuthTime = now;
        dismissed = true;
        cancelOverlayTask();
        removeOverlay();
        try {
            Intent intent = buildLookupIntent(activity, action)
                    .putExtra("from_locked_overlay", true);
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            // The timestamp is reset so an immediate retry is not debounced.
            lastLockAuthTime = -1L;
            logEvent(activity, "lock activity auth failed");
        } finally {
            // The prompt is dismissed whether or not the launch succeeded.
            dismissLockPrompt();
        }
    }

    public final boolean canAuthenticateFromLock(LockPromptActivity a, String token) {
        // Every condition must hold. The session must be real, not dismissed and lock-ready;
        // compatibility mode must be above 0; the "short_lock" routing flag must be on; the gate
        // must be the lock-screen gate 2; the token must match an unexpired session; and the call
        // must still be ringing or active and not reported ended.
        return context != null && !simulation && !dismissed && lockPromptReady
                && AppUtils.getCompatibilityMode(a) > 0
                && a.getSharedPreferences("routing", Context.MODE_PRIVATE)
                .getBoolean("short_lock", false)
                && computeOverlayGate(a) == 2
                && AppUtils.isRepeatCall(sessionToken, token, deadline,
                SystemClock.elapsedRealtime(), false)
                && phoneCallMonitor != null && phoneCallMonitor.isRingingOrActive()
                && !canQueryCallState(a);
    }

    public final Intent buildLookupIntent(Context ctx, String action) {
        // Putting the token and action in the data URI makes intents from different sessions and
        // actions unequal under Intent.filterEquals, so their PendingIntents stay distinct.
        return new Intent(ctx, NotificationLookupActivity.class)
                .setData(Uri.parse("callguard://notification/" + sessionToken + "/" + action))
                .putExtra("session", sessionToken)
                .putExtra("action", action);
    }

    // ── Remote result handling ─────────────────────────────────────────────

    public final void onRemoteResult(String token, String action, boolean launched) {
        // Results for any session other than the active one are ignored.
        if (sessionToken == null || !sessionToken.equals(token)) return;
        if (launched) {
            dismissed = true;
            cancelOverlayTask();
            removeOverlay();
            dismissLockPrompt();
        } else if ("google".equals(action)) {
            lastGoogleQueryTime = -1L;
        } else {
            lastAiQueryTime = -1L;
        }
    }

    // ── Notification ───────────────────────────────────────────────────────

    public static boolean isNotificationChannelUsable(Context ctx, boolean backupChannel) {
        if (Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        NotificationChannel channel = nm.getNotificationChannel(
                backupChannel ? "lookup_backup_v2" : "lookup_alert_v2");
        // A channel that has not been created yet counts as usable.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static Notification.Action createAction(String label, PendingIntent intent) {
        Notification.Action.Builder builder = new Notification.Action.Builder(
                null, label, intent);
        // On API 31 and later, the action requires the device to be unlocked before it fires.
        if (Build.VERSION.SDK_INT >= 31) ActionAuthBuilders.requireAuthentication(builder);
        return builder.build();
    }

    public final void postNotification(Context ctx, String number, boolean expected,
            boolean simulation) {
        if (Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            logEvent(ctx, "notification permission unavailable");
            return;
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) {
            logEvent(ctx, "notifications disabled");
            return;
        }
        boolean primaryOk = isNotificationChannelUsable(ctx, false);
        boolean backupOk = isNotificationChannelUsable(ctx, true);
        // When expected is true, the order is backup, then primary; otherwise primary, then
        // backup. For example, expected true with backup blocked and primary allowed gives 0, and
        // the fallback is logged.
        int channelKind = expected ? (backupOk ? 1 : primaryOk ? 0 : -1)
                : (primaryOk ? 0 : backupOk ? 1 : -1);
        if (channelKind < 0) {
            logEvent(ctx, "both notification channels unavailable");
            return;
        }
        boolean backup = channelKind == 1;
        if (backup != expected) {
            logEvent(ctx, "notification channel fallback=" + (backup ? "backup" : "alert"));
        }
        String channelId = backup ? "lookup_backup_v2" : "lookup_alert_v2";
        // Recreating an existing channel does not override importance the user changed, so the
        // channel is read back and checked afterwards.
        NotificationChannel channel = new NotificationChannel(channelId,
                AppUtils.localize(ctx, backup ? "来电查询备用" : "来电快捷查询"),
                backup ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.enableVibration(false);
        nm.createNotificationChannel(channel);
        NotificationChannel created = nm.getNotificationChannel(channelId);
        if (created != null && created.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            logEvent(ctx, "notification channel disabled");
            return;
        }

        Intent googleLookup = buildLookupIntent(ctx, "google");
        Intent aiLookup = buildLookupIntent(ctx, "ai");
        // Request codes 1 and 2 keep the two actions apart. FLAG_CANCEL_CURRENT invalidates
        // intents handed out by earlier sessions.
        googleAction = PendingIntent.getActivity(ctx, 1, googleLookup,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        aiAction = PendingIntent.getActivity(ctx, 2, aiLookup,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This redacted version, with a generic title only, is what shows on a secure lock screen,
        // because the full notification is VISIBILITY_PRIVATE.
        Notification publicNotification = new Notification.Builder(ctx, channelId)
                .setSmallIcon(android.R.drawable.ic_menu_search)
                .setContentTitle(AppUtils.localize(ctx, "陌生来电查询"))
                .build();
        String label = AppUtils.getLabel(ctx, number);
        // Number details appear only when the setting is on and the screen is unlocked.
        boolean detail = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("notification_details", false) && !isScreenLocked(ctx);
        String body;
        if (detail) {
            body = number + " · "
                    + AppUtils.localize(ctx, AppUtils.classifyPhoneNumber(number))
                    + (label.isEmpty() ? "" : " · " + label);
        } else {
            body = AppUtils.localize(ctx, isScreenLocked(ctx)
                    ? "解锁后查询" : "点击查询号码");
        }
        // The notification expires with the session, with at least 1 ms so a past deadline still
        // gives a valid timeout. Tapping the body fires the google intent.
        Notification.Builder b = new Notification.Builder(ctx, channelId)
                .setSmallIcon(android.R.drawable.ic_menu_search)
                .setContentTitle(AppUtils.localize(ctx, simulation ? "模拟来电悬浮窗" : "来电查询"))
                .setContentText(body)
                .setContentIntent(googleAction)
                .addAction(createAction("Google", googleAction))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicNotification)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(Math.max(1L, deadline - SystemClock.elapsedRealtime()))
                .setAutoCancel(true);
        if (ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("ai_enabled", true)) {
            b.addAction(createAction("AI", aiAction));
        }
        try {
            nm.notify(101, b.build());
            // The builder is kept for refreshNotificationTimeout only after a successful post.
            notificationBuilder = b;
            logEvent(ctx, "notification posted");
        } catch (SecurityException e) {
            logEvent(ctx, "notification permission revoked");
        }
    }

    // ── Overlay ────────────────────────────────────────────────────────────

    public final boolean isPresentationAllowed(Context c, String token, String action) {
        // The session must exist and the call must not be reported ended. The action must be
        // "google", or "ai" with AI enabled. The window must be active, evaluated as unlocked, and
        // the token must match an unexpired session.
        return context != null && !canQueryCallState(c) && ("google".equals(action)
                || ("ai".equals(action) && c.getSharedPreferences("settings",
                Context.MODE_PRIVATE).getBoolean("ai_enabled", true)))
                && AppUtils.isWindowActive(simulation, isCallScreeningRoleHeld(c), deadline,
                SystemClock.elapsedRealtime(), false, c.getSharedPreferences(
                "settings", Context.MODE_PRIVATE).getBoolean("enabled", true))
                && AppUtils.isRepeatCall(sessionToken, token, deadline,
                SystemClock.elapsedRealtime(), false);
    }

    public static Button createActionButton(Context c, String text, String desc) {
        Button b = new Button(new ContextThemeWrapper(c, android.R.style.Theme_Material_Light));
        // The "G" button gets a light fill with dark text; every other label gets a dark fill with
        // light text.
        boolean google = "G".equals(text);
        b.setText(text);
        b.setTextColor(google ? 0xFF08372D : 0xFFEEF4F6);
        b.setTextSize(18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setContentDescription(desc);
        b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setStateListAnimator(null);
        b.setBackgroundTintList(null);
        GradientDrawable d = new GradientDrawable();
        d.setColor(google ? 0xFF70D8C3 : 0xFF354751);
        d.setCornerRadius(dpToPx(c, 12));
        b.setBackground(new RippleDrawable(ColorStateList
                .valueOf(0x33000000), d, null));
        return b;
    }

    public static boolean isScreenLocked(Context c) {
        KeyguardManager km = c.getSystemService(KeyguardManager.class);
        PowerManager pm = c.getSystemService(PowerManager.class);
        // A screen that is off counts as locked even if the keyguard is not.
        return (km != null && km.isKeyguardLocked()) || (pm != null && !pm.isInteractive());
    }

    /** True once a real call has been presented long enough and the phone reports no call in progress. */
    public final boolean canQueryCallState(Context c) {
        boolean ended = false;
        if (!simulation && SystemClock.elapsedRealtime() - startTime >= 1200L
                && c.checkSelfPermission(
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelecomManager tm = c.getSystemService(TelecomManager.class);
                if (tm != null && !tm.isInCall()) ended = true;
            } catch (RuntimeException ignored) { }
        }
        return ended;
    }

    /** 0 = no overlay, 1 = regular overlay, 2 = overlay over the lock screen. */
    public final int computeOverlayGate(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        int gate = 0;
        SharedPreferences prefs = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean simulation = this.simulation;
        boolean roleHeld = isCallScreeningRoleHeld(c);
        long deadline = this.deadline;
        long now = SystemClock.elapsedRealtime();
        boolean enabled = prefs.getBoolean("enabled", true);
        boolean overlayAllowed = prefs.getBoolean("overlay_enabled", true) && Settings.canDrawOverlays(c);
        boolean interactive = pm != null && pm.isInteractive();
        boolean locked = isScreenLocked(c);
        if (!dismissed && overlayAllowed && interactive
                && AppUtils.isWindowActive(simulation, roleHeld, deadline, now, false, enabled)) {
            if (locked) {
                if (!simulation) gate = 2;
            } else {
                gate = 1;
            }
        }
        return gate;
    }

    public final boolean showOverlay(Context c, long token, int gate) {
        // Gate 0, no active number or a token from an older session all mean no overlay is added.
        if (gate == 0) return false;
        String num = number;
        if (num == null || token != sessionId) return false;
        SharedPreferences prefs = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        try {
            windowManager = c.getSystemService(WindowManager.class);
            final LinearLayout outer = new LinearLayout(c);
            outer.setOrientation(LinearLayout.VERTICAL);
            outer.setPadding(dpToPx(c, 4), dpToPx(c, 4), dpToPx(c, 4), dpToPx(c, 4));

            // Width is clamped to 56–96 dp, default 64.
            int width = Math.max(56, Math.min(96, prefs.getInt("overlay_width", 64)));
            int bgAlpha = AppUtils.clampAlpha(prefs.getInt("overlay_alpha", 94));
            AppearanceSettings appearance = new AppearanceSettings(c);

            // Not focusable and not touch-modal, so touches outside the overlay reach the app
            // underneath and it never takes the keyboard.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    dpToPx(c, width), WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            Point screen = new Point();
            windowManager.getDefaultDisplay().getSize(screen);
            // The right-edge x keeps the whole width on screen. The "left" setting pins the
            // overlay to x 0 instead.
            int right = Math.max(0, screen.x - dpToPx(c, width));
            params.x = prefs.getBoolean("left", false) ? 0 : right;
            params.y = Math.max(0, prefs.getInt("overlay_y", dpToPx(c, 180)));

            // Only the unlocked gate 1 shows the number's label, so nothing about the number
            // appears over the lock screen.
            String label = gate == 1 ? AppUtils.getLabel(c, num) : "";
            boolean mini = c.getSharedPreferences("routing", Context.MODE_PRIVATE)
                    .getBoolean("mini", false);
            if (!mini && !label.isEmpty() && prefs.getBoolean("overlay_label", true)) {
                TextView lbl = new TextView(c);
                lbl.setText(label);
                lbl.setTextColor(0xFFFFFFFF);
                lbl.setTextSize(11);
                lbl.setMaxLines(2);
                lbl.setEllipsize(TextUtils.TruncateAt.END);
                outer.addView(lbl);
            }
            Button google = createActionButton(c, "G", AppUtils.localize(c, "Google 查询"));
            // ClickHandler kind 0 handles the search button; kind 1 on the handle closes the
            // overlay.
            google.setOnClickListener(new ClickHandler(this, token, outer, appearance, c, 0));
            LinearLayout.LayoutParams gridP = new LinearLayout.LayoutParams(-1, dpToPx(c, 52));
            gridP.bottomMargin = dpToPx(c, 4);
            outer.addView(google, gridP);

            if (!c.getSharedPreferences("routing", Context.MODE_PRIVATE).getBoolean("mini", false)
                    && prefs.getBoolean("ai_enabled", true)) {
                Button ai = createActionButton(c, "AI", "AI");
                ai.setOnClickListener(new AiClickListener(this, token, outer, prefs, appearance, c));
                outer.addView(ai, new LinearLayout.LayoutParams(-1, dpToPx(c, 52)));
            }

            StyledTextView handle = new StyledTextView(c);
            handle.setText("⋮⋮");
            handle.setTextSize(20);
            handle.setTextColor(0xFFD4E3E6);
            handle.setGravity(Gravity.CENTER);
            handle.setContentDescription(AppUtils.localize(c, "拖动移动，点击关闭"));
            handle.setClickable(true);
            handle.setOnClickListener(new ClickHandler(this, token, outer, appearance, params, 1));
            outer.addView(handle, new LinearLayout.LayoutParams(-1, dpToPx(c, 48)));
            handle.setOnTouchListener(new OverlayDragListener(this, c, token, outer, params, right, screen, prefs));

            appearance.applyButtonStyle(outer, bgAlpha);
            // The overlay is measured at its exact width before being added, so its height is
            // known. y is then clamped so the bottom stays on screen. For example, with screen
            // height 2400, height 300 and y 2300, y becomes 2100.
            outer.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            params.y = Math.min(params.y, Math.max(0, screen.y - outer.getMeasuredHeight()));
            windowManager.addView(outer, params);
            // The layout and gate are stored only after addView succeeds.
            overlayLayout = outer;
            overlayMode = gate;
            // The animation enters from the left when the overlay is pinned to x 0.
            appearance.animateToggle(outer, true, params.x == 0, null);
            return true;
        } catch (RuntimeException e) {
            // Any partial state from the failed attempt is cleared.
            removeOverlay();
            logEvent(c, "overlay error: " + e.getClass().getSimpleName());
            return false;
        }
    }

    public final void removeOverlay() {
        if (overlayLayout != null && windowManager != null)
            try { windowManager.removeViewImmediate(overlayLayout); }
        catch (RuntimeException ignored) { }
        overlayLayout = null;
        windowManager = null;
        // Resetting the gate to 0 lets presentIncomingCall see that no overlay is attached.
        overlayMode = 0;
    }

    public final void cancelOverlayTask() {
        WakeCheckTask task = overlayTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
            overlayTask = null;
        }
    }

    public final void scheduleOverlayTask(long token) {
        cancelOverlayTask();
        // Retries run only for a live real session that has not been dismissed and whose token is
        // current. The task is posted immediately, not delayed.
        if (context != null && !simulation && !dismissed && token == sessionId) {
            WakeCheckTask task = overlayTask = new WakeCheckTask(this, token);
            mainHandler.post(task);
        }
    }

    // ── Lookup action handling ─────────────────────────────────────────────

    public final void handleLookupAction(Context c, String action) {
        // An AI request is ignored while AI is disabled.
        if ("ai".equals(action)
                && !c.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("ai_enabled", true)) return;
        // While locked, the lookup is routed through NotificationLookupActivity, flagged as coming
        // from the locked overlay. It is guarded by the presentation check and the debounce, and
        // the branch returns without launching a search directly.
        if (isScreenLocked(c)) {
            if (isPresentationAllowed(c, sessionToken, action)
                    && AppUtils.isDebounceElapsed(lastLockAuthTime, SystemClock.elapsedRealtime())) {
                lastLockAuthTime = SystemClock.elapsedRealtime();
                try {
                    c.startActivity(buildLookupIntent(c, action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("from_locked_overlay", true));
                } catch (RuntimeException e) {
                    lastLockAuthTime = -1L;
                    logEvent(c, "locked overlay auth unavailable");
                    Toast.makeText(c, AppUtils.localize(c, "解锁后查询"), Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // The AI intent gets a random data URI, so each launch is a distinct intent.
        Intent launch = "google".equals(action)
                ? AppUtils.buildSearchIntentWithFallback(c, number)
                : new Intent(c, QueryActivity.class).setData(
                Uri.parse("callguard://lookup/" + UUID.randomUUID()))
                .putExtra("number", number);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This guards against a tap arriving while a launch is still in progress.
        if (launching) return;
        boolean allowed = !canQueryCallState(c)
                && AppUtils.isWindowActive(simulation, isCallScreeningRoleHeld(c), deadline,
                SystemClock.elapsedRealtime(), isScreenLocked(c), c.getSharedPreferences(
                "settings", Context.MODE_PRIVATE).getBoolean("enabled", true));
        // If the call is reported ended or the window has closed, the whole session ends.
        if (!allowed) {
            endSession();
            return;
        }
        // The kind is read from the launch intent's action; the QueryActivity intent sets none, so
        // it counts as AI.
        boolean google = Intent.ACTION_VIEW.equals(launch.getAction());
        long now = SystemClock.elapsedRealtime();
        long last = google ? lastGoogleQueryTime : lastAiQueryTime;
        if (!AppUtils.isDebounceElapsed(last, now)) {
            logEvent(c, "duplicate query suppressed");
            return;
        }
        if (google) lastGoogleQueryTime = now;
        else lastAiQueryTime = now;
        launching = true;
        long tapMs = SystemClock.elapsedRealtime();
        try {
            QueryActivity.launchSearch(c, launch, Intent.ACTION_VIEW.equals(
                    launch.getAction()) ? "overlay_google" : "overlay_ai");
            // The overlay is hidden only after a successful dispatch.
            dismissed = true;
            cancelOverlayTask();
            removeOverlay();
            logEvent(c, "overlay tap_to_dispatch_and_hide_ms=" + (SystemClock.elapsedRealtime() - tapMs));
        } catch (RuntimeException e) {
            // The debounce stamp is reset so the user can retry at once.
            if (google) lastGoogleQueryTime = -1L;
            else lastAiQueryTime = -1L;
            logEvent(c, "launch error: " + e.getClass().getSimpleName());
            Toast.makeText(c, AppUtils.localize(c, "无法打开，请使用通知查询"), Toast.LENGTH_SHORT).show();
        } finally { launching = false; }
    }

    // ── Redaction ──────────────────────────────────────────────────────────

    /** Update the running notification to remove phone-number data. */
    public final void refreshNotificationTimeout() {
        // Nothing happens when no notification was posted this session. An expired deadline ends
        // the session instead.
        if (context == null || notificationBuilder == null) return;
        try {
            long timeout = deadline - SystemClock.elapsedRealtime();
            if (timeout <= 0) { endSession(); return; }
            if (Build.VERSION.SDK_INT >= 33
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
            // Reposting the saved builder under id 101 replaces the notification in place with
            // unlock-only text and the remaining timeout.
            notificationBuilder.setContentText(AppUtils.localize(context, "解锁后查询"))
                    .setTimeoutAfter(timeout);
            context.getSystemService(NotificationManager.class)
                    .notify(101, notificationBuilder.build());
        } catch (SecurityException e) {
            logEvent(context, "notification permission revoked");
        } catch (RuntimeException e) {
            logEvent(context, "notification redaction failed");
        }
    }
}
