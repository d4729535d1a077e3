/*
 * Helpers that read and drive an activity's views the way a user sees them, plus one test that
 * starts the launcher activity named in the manifest. collect walks the view tree and feeds shown,
 * which screen and click build on. open pairs the next start recorded by the shadow application
 * with the expected class, while dialog and confirm act on the latest dialog. click and confirm
 * idle the main looper so posted work runs before the caller asserts.
 */
package com.altenex.callguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the manifest's launcher activity run through its lifecycle; prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {
    static void collect(View view, List<View> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden controls
        // can neither be read nor clicked.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static List<View> shown(Activity activity) {
        List<View> views = new ArrayList<>();
        // Starts at the activity window's decor view, so dialogs, which have their own windows,
        // are not included; tests reach them through dialog().
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    /** Every text the activity shows, one a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : shown(activity)) {
            if (view instanceof TextView text && text.getText().length() > 0) out.append(text.getText()).append('\n');
        }
        return out.toString();
    }

    /** Clicks the control that shows this text, as a user's tap would. */
    static void click(Activity activity, String label) {
        for (View view : shown(activity)) {
            // Matches a whole line of the text, so History does not match History retention; the
            // first match in tree order wins.
            if (view instanceof TextView text && List.of(text.getText().toString().split("\n")).contains(label)) {
                while (!view.isClickable()) view = (View) view.getParent();
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + label);
    }

    /** Starts the activity that the last tap launched, after checking that it is of this type. */
    static <T extends Activity> T open(Class<T> type) {
        // Takes the next recorded start from the shadow's queue, so each call consumes one start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Builds with the started intent so its extras reach the new activity.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the shown dialog's positive button and lets its handler run. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsMainSwitch() throws Exception {
        CallGuardApplication app = (CallGuardApplication) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // The class comes from resolving the launcher intent rather than being named, so the
        // assertion below checks the manifest.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(type, main).setup().get();
        System.out.println("== " + type.getSimpleName() + " (" + app.getClass().getSimpleName() + ")");
        System.out.print(screen(activity));
        activity.selectTab(2);
        boolean mainSwitch = false;
        for (View view : shown(activity)) {
            // If several switches carry that text, the last one in tree order decides.
            if (view instanceof Switch s && "Enable call lookup".contentEquals(s.getText())) mainSwitch = s.isChecked();
        }
        assertEquals(MainActivity.class, type);
        assertTrue(mainSwitch);
    }
}
