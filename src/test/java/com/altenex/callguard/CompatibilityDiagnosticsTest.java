/*
 * Robolectric tests that reach the compatibility center and the diagnostics page from the main
 * screen, using the LaunchScreen helpers to tap texts, open started activities and confirm
 * dialogs. One test checks that choosing a mode from the chooser stores it, and that the page then
 * shows its label and the lock prompt switch. The other seeds a sample and a log entry, checks the
 * report, shares it and clears it.
 */
package com.altenex.callguard;

import static com.altenex.callguard.LaunchScreen.click;
import static com.altenex.callguard.LaunchScreen.confirm;
import static com.altenex.callguard.LaunchScreen.dialog;
import static com.altenex.callguard.LaunchScreen.open;
import static com.altenex.callguard.LaunchScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.ui.AppUtils;
import app.ui.CallLookupSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compatibility center and the diagnostics page, opened from the main screen's settings. */
@RunWith(RobolectricTestRunner.class)
public class CompatibilityDiagnosticsTest {
    final CallGuardApplication app = (CallGuardApplication) RuntimeEnvironment.getApplication();

    @Test
    public void compatibilityShowsModesAndSavesTheChosenOne() {
        click(Robolectric.buildActivity(MainActivity.class).setup().get(), "Compatibility mode");
        CompatibilityActivity page = open(CompatibilityActivity.class);
        // Fresh preferences mean mode 0, so the light label shows and the switch guarded by mode >
        // 0 does not.
        assertTrue(screen(page).contains("Light mode"));
        assertFalse(screen(page).contains("Timed lock prompt"));
        click(page, "Change compatibility mode");
        assertEquals(3, dialog().getListView().getCount());
        // List item index 1 of the three-item chooser becomes stored mode 1 once the positive
        // button is pressed.
        shadowOf(dialog()).clickOnItem(1);
        confirm();
        assertEquals(1, AppUtils.getCompatibilityMode(app));
        assertTrue(screen(page).contains("Enhanced compatibility"));
        assertTrue(screen(page).contains("Timed lock prompt"));
    }

    @Test
    public void diagnosticsShowsSharesAndClearsSamplesAndLog() throws Exception {
        AppUtils.recordSample(app, "real_ms", 120);
        CallLookupSession.logEvent(app, "marker event");
        // Waiting on an empty task lets the queued log write finish before the page reads the log.
        CallLookupSession.logExecutor.submit(() -> { }).get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(2);
        click(main, "Diagnostic log");
        DiagnosticsActivity page = open(DiagnosticsActivity.class);
        assertTrue(screen(page).contains("real_ms: n=1 | P50=120 ms | max=120 ms"));
        assertTrue(screen(page).contains("marker event"));

        click(page, "Share log");
        confirm();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("marker event"));

        click(page, "Clear log");
        confirm();
        // Waits for the executor, then idles the main looper so work posted back to the main
        // thread runs before the screen is read.
        CallLookupSession.logExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing also resets the samples, so real_ms reports n=0.
        assertTrue(screen(page).contains("real_ms: n=0"));
        assertFalse(screen(page).contains("marker event"));
    }
}
