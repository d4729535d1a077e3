/*
 * The diagnostics page. buildReport shows the device, the latency samples of real calls, Google
 * launches and app start with their summaries, the last auto search result, the crash count and
 * the event log, newest first. Its buttons copy or share that report (DiagnosticsShareTask), ask
 * to clear the log (ActivityTask kind 10) and simulate an incoming call (ActivityTask kind 8).
 */
package com.altenex.callguard;

import app.ui.ActivityTask;
import app.ui.AppUtils;
import app.ui.BaseSecureActivity;
import app.ui.CallLookupSession;
import app.ui.DiagnosticsShareTask;
import app.ui.DialogStyler;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;

public final class DiagnosticsActivity extends BaseSecureActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per creation; the report is a snapshot and is not refreshed on resume.
        buildReport();
    }

    public final void buildReport() {
        DialogStyler ui = new DialogStyler(this);
        LinearLayout body = ui.createPageLayout();
        ui.addHeader(body, this, AppUtils.localize(this, "诊断日志"));
        // The header fields are joined by a middle dot: maker and model, SDK level and the
        // localized compatibility mode label. The header is kept apart from the details so the
        // share tasks receive both.
        String header = "CallGuard Lite 1.1.0 · " + Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.SDK_INT + " · "
                + AppUtils.localize(this, AppUtils.getCompatibilityModeLabel(AppUtils.getCompatibilityMode(this)));
        SharedPreferences local = getSharedPreferences("local", MODE_PRIVATE);
        StringBuilder details = new StringBuilder();
        String[] samples = {"real_ms", "google_ms", "startup_ms"};
        // Each series gets one line from sampleSummary; after a single 120 ms real_ms sample, the
        // test expects real_ms: n=1 | P50=120 ms | max=120 ms.
        for (String name : samples) {
            details.append(name).append(": ").append(AppUtils.sampleSummary(this, name)).append('\n');
        }
        // Shows a dash when no auto search result has been stored.
        details.append("auto_result: ").append(local.getString("auto_result", "-")).append('\n');
        SharedPreferences crash = getSharedPreferences("crash", MODE_PRIVATE);
        // The kind is appended after a space only when it is stored, so two crashes of kind
        // permission read crashes: 2 permission, and no crashes reads crashes: 0.
        details.append("crashes: ").append(crash.getInt("count", 0))
                .append(crash.contains("kind") ? " " + crash.getString("kind", "") : "").append('\n');
        JSONArray logs = AppUtils.readLocalArray(this, "logs");
        // Each log entry goes on its own line, and a blank line separates the first one from the
        // summary.
        for (int index = 0; index < logs.length(); index++) {
            details.append('\n').append(logs.optString(index));
        }
        ui.addWithBottomMargin(body, ui.createText(header, 13, ui.secondaryTextColor, false), 8);
        ui.addWithBottomMargin(body, ui.createText(details.toString(), 12, ui.textColor, false), 12);
        // Copy (kind 0) and share (kind 1) receive the same strings, captured at build time.
        ui.addSideBySide(body,
                ui.createButton(AppUtils.localize(this, "复制日志"), false,
                        new DiagnosticsShareTask(this, header, details.toString(), 0)),
                ui.createButton(AppUtils.localize(this, "分享日志"), true,
                        new DiagnosticsShareTask(this, header, details.toString(), 1)));
        // The simulated call runs against the application-wide session, with the application
        // context rather than this activity.
        CallLookupSession state = ((CallGuardApplication) getApplicationContext()).state;
        ui.addSideBySide(body,
                ui.createButton(AppUtils.localize(this, "模拟来电"), false,
                        new ActivityTask(state, getApplicationContext(), 8)),
                ui.createDangerButton(AppUtils.localize(this, "清除日志"), new ActivityTask(this, ui, 10)));
        setContentView(ui.wrapInScroll(body));
    }
}
