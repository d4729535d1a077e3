/*
 * Handles incoming calls passed to the app as call screening service. Each incoming call is
 * allowed at once; then its handle is checked. When the handle yields a usable tel number and the
 * enabled setting is on, a UiProcessTask is posted to the main handler. Every step and skip reason
 * goes to the event log with a screening prefix.
 */
package com.altenex.callguard;

import app.ui.UiProcessTask;
import app.ui.CallLookupSession;
import app.ui.AppUtils;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.PhoneAccount;

public class ScreeningService extends CallScreeningService {
    public final void logEvent(String message) {
        CallLookupSession.logEvent(getApplicationContext(), "screening " + message);
    }

    @Override public final void onCreate() {
        super.onCreate();
        logEvent("service created");
    }

    @Override public final void onDestroy() {
        logEvent("service destroyed");
        super.onDestroy();
    }

    @Override
    public final void onScreenCall(Call.Details details) {
        // The start time is taken before responding and is also passed to UiProcessTask along with
        // the number.
        long screenStart = SystemClock.elapsedRealtime();
        if (details.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            logEvent("callback non-incoming; ignored");
            return;
        }
        // Allow the call right away; the lookup UI is handled afterwards
        try {
            // An empty builder sets no disallow, reject or silence flags, so the response allows
            // the call; if responding throws, no UI is queued.
            respondToCall(details, new CallResponse.Builder().build());
        } catch (RuntimeException error) {
            logEvent("callback incoming; allow response failed: "
                    + error.getClass().getSimpleName());
            return;
        }
        long responseMs = SystemClock.elapsedRealtime() - screenStart;
        logEvent("callback incoming; allow response returned; ms=" + responseMs);
        // Failures after the response has been sent are caught and logged, so the callback returns
        // normally.
        try {
            Uri handle = details.getHandle();
            if (handle == null) {
                logEvent("skip: missing handle");
                return;
            }
            if (!PhoneAccount.SCHEME_TEL.equals(handle.getScheme())) {
                logEvent("skip: non-tel handle");
                return;
            }
            String number = AppUtils.normalizePhoneNumber(handle.getSchemeSpecificPart());
            if (number.isEmpty()) {
                logEvent("skip: invalid or unavailable number");
                return;
            }
            Context context = getApplicationContext();
            if (!context.getSharedPreferences("settings", MODE_PRIVATE)
                    .getBoolean("enabled", true)) {
                logEvent("skip: disabled");
                return;
            }
            logEvent("valid number; UI queued");
            CallLookupSession app = ((CallGuardApplication) context.getApplicationContext()).state;
            Context appContext = context.getApplicationContext();
            // The UI work is posted to the main thread rather than run inside the screening
            // callback.
            CallLookupSession.mainHandler.post(new UiProcessTask(app, appContext, number, screenStart));
        } catch (RuntimeException error) {
            logEvent("processing error: " + error.getClass().getSimpleName());
        }
    }

}
