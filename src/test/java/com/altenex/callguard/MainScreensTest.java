/*
 * End-to-end Robolectric tests of the main screen and the pages it opens: manual lookup, history,
 * encrypted backup and restore, retention, language, appearance, about and crash recording. Each
 * test seeds preferences or AppUtils data directly, drives the UI through the LaunchScreen
 * helpers, and asserts on stored values as well as on shown text. Where work runs on a background
 * executor, the test submits an empty task, waits on it and then idles the main looper, so results
 * posted back to the UI have arrived.
 */
package com.altenex.callguard;

import static com.altenex.callguard.LaunchScreen.click;
import static com.altenex.callguard.LaunchScreen.confirm;
import static com.altenex.callguard.LaunchScreen.dialog;
import static com.altenex.callguard.LaunchScreen.open;
import static com.altenex.callguard.LaunchScreen.screen;
import static com.altenex.callguard.LaunchScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.ui.AppUtils;
import app.ui.CallRecord;
import app.ui.CrashRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's jobs and the screens it opens, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    final CallGuardApplication app = (CallGuardApplication) RuntimeEnvironment.getApplication();

    /**
     * Returns visible fields in tree order, so index 0 is the first field and, in the backup
     * dialog, index 1 is the second.
     */
    static List<EditText> fields(View root) {
        List<View> views = new ArrayList<>();
        LaunchScreen.collect(root, views);
        List<EditText> out = new ArrayList<>();
        for (View view : views) if (view instanceof EditText field) out.add(field);
        return out;
    }

    MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Types into the lookup dialog, confirms, and returns the QueryActivity that the confirmation
     * started.
     */
    QueryActivity query(MainActivity main, String typed) {
        click(main, "Manual lookup");
        fields(dialog().getWindow().getDecorView()).get(0).setText(typed);
        confirm();
        return open(QueryActivity.class);
    }

    @Test
    public void manualLookupShowsClassSavesNoteAndSearches() {
        MainActivity main = main();
        click(main, "Manual lookup");
        // Confirming the empty field sets an error on it instead of looking up; the dialog is then
        // dismissed by hand.
        confirm();
        assertEquals("Invalid number format", String.valueOf(fields(dialog().getWindow().getDecorView()).get(0).getError()));
        dialog().dismiss();

        QueryActivity page = query(main, "03-1234-5678");
        // Separators are stripped, so 03-1234-5678 becomes 0312345678, shown with its area and
        // line type on the next line.
        assertTrue(screen(page).contains("0312345678\nParts of Tokyo · landline"));
        // The note is trimmed before saving, so '  Client ' is stored as Client under the
        // normalized number.
        fields(page.getWindow().getDecorView()).get(0).setText("  Client ");
        click(page, "Save note (empty deletes)");
        assertEquals("Client", AppUtils.getLabel(app, "0312345678"));
        click(page, "Google search");
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("q=0312345678"));

        // The +81 country code is replaced by a leading 0, so +81 90 1234 5678 becomes
        // 09012345678.
        assertTrue(screen(query(main, "+81 90 1234 5678")).contains("09012345678\nMobile number"));
    }

    @Test
    public void historyTabListsFiltersAndClears() {
        // The landline entry is one second older, so in the list it is row 1 and the mobile entry
        // is row 0.
        AppUtils.addHistoryEntry(app, "0312345678", System.currentTimeMillis() - 1000);
        AppUtils.addHistoryEntry(app, "09012345678", System.currentTimeMillis());
        app.getSharedPreferences("labels", 0).edit().putString("0312345678", "Dentist").commit();
        MainActivity main = main();
        click(main, "History");
        List<CallRecord> rows = main.historyController.visibleItems;
        assertEquals(2, rows.size());
        assertEquals("Mobile number", rows.get(0).label);
        assertEquals("Dentist", rows.get(1).notes);
        // The filter matches notes case-insensitively, and rows is the same list updated in place,
        // so its size drops to 1.
        main.historyController.searchField.setText("dentist");
        assertEquals(1, rows.size());
        assertEquals("0312345678", rows.get(0).number);
        click(main, "Clear");
        confirm();
        assertEquals(0, AppUtils.readLocalArray(app, "history").length());
    }

    @Test
    public void encryptedBackupRestoresNotes() throws Exception {
        app.getSharedPreferences("labels", 0).edit().putString("0312345678", "Dentist").commit();
        MainActivity main = main();
        main.selectTab(2);
        click(main, "Privacy and storage");
        click(main, "Local backup and restore");
        BackupActivity page = open(BackupActivity.class);
        // The picker result below returns this cache file's URI as the chosen document.
        File file = new File(app.getCacheDir(), "backup.cgl");
        Intent pick = new Intent().setData(Uri.fromFile(file));

        click(page, "Encrypted backup");
        // Delivers the file picker's result to the activity as if the user had chosen the file.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, pick);
        List<EditText> password = fields(dialog().getWindow().getDecorView());
        password.get(0).setText("short");
        // Pressed directly rather than through confirm: a five-character password is rejected with
        // an error on the first field.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(password.get(0).getError());
        password.get(0).setText("correct horse");
        password.get(1).setText("correct horse");
        confirm();
        // Waits for the export job, then idles so its completion message shows.
        BackupActivity.BACKGROUND_EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.length() > 32);
        assertTrue(screen(page).contains("Backup exported"));

        // Labels are wiped so that only a successful restore can bring Dentist back.
        app.getSharedPreferences("labels", 0).edit().clear().commit();
        click(page, "Restore backup");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, pick);
        BackupActivity.BACKGROUND_EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the file is read, the password dialog appears; a second dialog is then confirmed
        // before the restore is applied.
        fields(dialog().getWindow().getDecorView()).get(0).setText("correct horse");
        confirm();
        BackupActivity.BACKGROUND_EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        BackupActivity.BACKGROUND_EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dentist", AppUtils.getLabel(app, "0312345678"));
    }

    @Test
    public void retentionChoiceDropsOlderHistory() {
        // Three days earlier: 3 × 86,400,000 ms = 259,200,000 ms before now.
        AppUtils.addHistoryEntry(app, "0312345678", System.currentTimeMillis() - 3 * 86_400_000L);
        AppUtils.addHistoryEntry(app, "09012345678", System.currentTimeMillis());
        MainActivity main = main();
        main.selectTab(2);
        click(main, "Privacy and storage");
        click(main, "History retention");
        // Item 0 sets retention to 1 day and prunes at once, leaving only the current entry.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppUtils.getRetentionDays(app));
        assertEquals(1, AppUtils.readLocalArray(app, "history").length());
    }

    @Test
    public void languageChoiceChangesTheTexts() {
        MainActivity main = main();
        main.selectTab(2);
        click(main, "Language");
        shadowOf(dialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 selects Japanese, and localize then maps the home tab key to its Japanese text.
        assertEquals("ホーム", AppUtils.localize(app, "首页"));
        // Writing zh straight into settings and building a new main screen shows that the language
        // is read when the screen is built.
        app.getSharedPreferences("settings", 0).edit().putString("language", "zh").commit();
        assertTrue(screen(main()).contains("陌生来电助手"));
    }

    @Test
    public void appearanceSavesItsChoices() throws Exception {
        MainActivity main = main();
        main.selectTab(2);
        click(main, "Appearance and personalization");
        AppearanceActivity page = open(AppearanceActivity.class);
        click(page, "Overlay");
        click(page, "Mini overlay");
        click(page, "Apply");
        // Polls for up to 200 rounds of 10 ms, idling the main looper each time, until the page
        // finishes after Apply.
        for (int i = 0; i < 200 && !page.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(app.getSharedPreferences("routing", 0).getBoolean("mini", false));
        // Choosing Mini overlay stores the mini flag and an overlay width of 64.
        assertEquals(64, app.getSharedPreferences("settings", 0).getInt("overlay_width", 0));
    }

    @Test
    public void aboutOpensLinksAndMail() {
        MainActivity main = main();
        main.selectTab(2);
        click(main, "About and help");
        AboutActivity page = open(AboutActivity.class);
        assertTrue(screen(page).contains("How to use"));
        click(page, "Email feedback");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data URI of the SENDTO intent contains Feedback.
        assertTrue(mail.getDataString().contains("Feedback"));
    }

    @Test
    public void crashRecorderCountsAndPassesOn() {
        // The application installs a CrashRecorder as the default handler at start.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashRecorder);
        List<Throwable> passedOn = new ArrayList<>();
        // This recorder's next handler is a lambda that collects every error passed on.
        CrashRecorder recorder = new CrashRecorder(app, (thread, error) -> passedOn.add(error));
        recorder.uncaughtException(Thread.currentThread(), new IllegalStateException());
        recorder.uncaughtException(Thread.currentThread(), new SecurityException());
        assertEquals(2, app.getSharedPreferences("crash", 0).getInt("count", 0));
        // The count adds up over both calls, while the kind follows the last one: a
        // SecurityException, stored as permission.
        assertEquals("permission", app.getSharedPreferences("crash", 0).getString("kind", ""));
        assertEquals(2, passedOn.size());
    }
}
