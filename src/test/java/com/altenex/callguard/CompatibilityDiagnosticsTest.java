package com.altenex.callguard;

import static com.altenex.callguard.LaunchScreen.click;
import static com.altenex.callguard.LaunchScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.ui.AppUtils;
import app.ui.CallLookupSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The compatibility center and the diagnostics page, opened from the main screen's settings. */
@RunWith(RobolectricTestRunner.class)
public class CompatibilityDiagnosticsTest {
    final CallGuardApplication app = (CallGuardApplication) RuntimeEnvironment.getApplication();

    <T extends Activity> T openFromSettings(String row, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(2);
        click(main, row);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void compatibilityShowsModesAndSavesTheChosenOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Compatibility mode");
        Intent started = shadowOf(app).getNextStartedActivity();
        CompatibilityActivity page = Robolectric.buildActivity(CompatibilityActivity.class, started).setup().get();
        assertTrue(screen(page).contains("Light mode"));
        assertFalse(screen(page).contains("Timed lock prompt"));
        click(page, "Change compatibility mode");
        assertEquals(3, dialog().getListView().getCount());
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
        CallLookupSession.logExecutor.submit(() -> { }).get();
        DiagnosticsActivity page = openFromSettings("Diagnostic log", DiagnosticsActivity.class);
        assertTrue(screen(page).contains("real_ms: n=1 | P50=120 ms | max=120 ms"));
        assertTrue(screen(page).contains("marker event"));

        click(page, "Share log");
        confirm();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("marker event"));

        click(page, "Clear log");
        confirm();
        CallLookupSession.logExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(page).contains("real_ms: n=0"));
        assertFalse(screen(page).contains("marker event"));
    }
}
