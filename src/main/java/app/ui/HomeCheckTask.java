/*
 * Decides, from the posted launcher-check result, whether to open a browser search for the
 * incoming number while the device is still on the home screen. The first guard returns without
 * recording anything. Every later exit stores one outcome key through storeAutoSearchResult:
 * not_home, stale, manual, excluded, no_browser, requested or failed.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.altenex.callguard.QueryActivity;

// 来电时仍在桌面则自动打开浏览器发起查询
public final class HomeCheckTask implements Runnable {

    public final CallLookupSession screening;
    public final long sessionId;
    public final Context context;
    public final boolean fromHome;
    public final long startedAt;

    public HomeCheckTask(CallLookupSession screening, long sessionId, Context context, boolean fromHome, long startedAt) {
        this.screening = screening;
        this.sessionId = sessionId;
        this.context = context;
        this.fromHome = fromHome;
        this.startedAt = startedAt;
    }

    @Override
    public void run() {
        // Silent exit when the task belongs to an older session or another context, or when there
        // is no number, the call is a simulation, the overlay is dismissed or auto-home is off.
        if (sessionId != screening.sessionId || screening.context != context || screening.number == null || screening.simulation || screening.dismissed || !AppUtils.isAutoHomeEnabled(context)) {
            return;
        }
        if (!fromHome) {
            // 不在桌面，不自动查询
            CallLookupSession.storeAutoSearchResult(context, "not_home");
            return;
        }
        // Elapsed time since startedAt is measured with elapsedRealtime, so wall-clock changes do
        // not affect the limit check.
        long now = SystemClock.elapsedRealtime();
        // 超出时限、已锁屏、可查询通话状态、失去筛选角色、已停用或会话已过期时放弃
        if (!AppUtils.isWithinLimit(now - startedAt) || CallLookupSession.isScreenLocked(context) || screening.canQueryCallState(context) || !CallLookupSession.isCallScreeningRoleHeld(context) || !context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("enabled", true) || SystemClock.elapsedRealtime() >= screening.deadline) {
            CallLookupSession.storeAutoSearchResult(context, "stale");
            return;
        }
        // 已有查询记录或正在启动查询时跳过自动查询
        if (screening.lastGoogleQueryTime != -1 || screening.lastAiQueryTime != -1 || screening.lastLockAuthTime != -1 || screening.launching) {
            // Reached when any query time is not -1, the value for a query type never started, or
            // a launch is in progress, which means the user has already acted.
            CallLookupSession.storeAutoSearchResult(context, "manual");
            return;
        }
        if (AppUtils.isSkipped(context, screening.number)) {
            CallLookupSession.storeAutoSearchResult(context, "excluded");
            return;
        }
        Intent searchIntent = AppUtils.buildSearchIntent(context, screening.number);
        if (searchIntent == null) {
            CallLookupSession.storeAutoSearchResult(context, "no_browser");
            return;
        }
        // 再次确认仍在桌面、未锁屏且未超出时限
        if (AppUtils.isLauncherActive(context, System.currentTimeMillis())) {
            // Time has passed since the first check, so the launcher is tested again above, and
            // the lock state and time limit are retested here just before launching.
            long recheckTime = SystemClock.elapsedRealtime();
            if (!CallLookupSession.isScreenLocked(context) && AppUtils.isWithinLimit(recheckTime - startedAt)) {
                try {
                    QueryActivity.launchSearch(context, searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "auto_home_google");
                    // 记录浏览器查询发起时间
                    screening.lastGoogleQueryTime = SystemClock.elapsedRealtime();
                    // With lastGoogleQueryTime now set, any later auto check for this session
                    // stops at the manual branch.
                    CallLookupSession.storeAutoSearchResult(context, "requested");
                } catch (RuntimeException ignored) {
                    CallLookupSession.storeAutoSearchResult(context, "failed");
                }
                return;
            }
            CallLookupSession.storeAutoSearchResult(context, "not_home");
        } else {
            CallLookupSession.storeAutoSearchResult(context, "not_home");
        }
    }
}
