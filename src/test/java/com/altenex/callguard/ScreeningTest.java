/*
 * Robolectric tests that feed incoming calls to ScreeningService.onScreenCall and follow the
 * shared CallLookupSession through overlay, notification, lookup and the end of the call. setUp
 * grants the phone state and notification permissions, the screening role and overlay permission,
 * turns on detailed notifications and sets up a single active SIM. Each test hands over
 * Call.Details and idles the main looper so queued UI work runs. It then checks the session
 * fields, notification 101, the next started activity and the event log.
 */
package com.altenex.callguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.ParcelableCall;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;

import app.ui.AppUtils;
import app.ui.CallLookupSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Incoming calls through ScreeningService: overlay, notification, lookup and call-state end. */
@RunWith(RobolectricTestRunner.class)
public class ScreeningTest {
    CallGuardApplication app;
    CallLookupSession session;
    ScreeningService service;

    static Call.Details call(String handle) {
        // Builds incoming call details from a parcelable call with fixed id c and the given handle
        // URI; the list fields are set to empty lists.
        return Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder()
                .setId("c").setHandle(Uri.parse(handle)).setCannedSmsResponses(java.util.List.of())
                .setChildCallIds(java.util.List.of()).setConferenceableCallIds(java.util.List.of())
                .setCallDirection(Call.Details.DIRECTION_INCOMING).createParcelableCall());
    }

    static String log(CallGuardApplication app) throws Exception {
        // An empty task on the log executor is waited for, so earlier log writes are stored before
        // the JSON array is read as one string for substring checks.
        CallLookupSession.logExecutor.submit(() -> { }).get();
        return AppUtils.readLocalArray(app, "logs").toString();
    }

    @Before
    public void setUp() {
        app = (CallGuardApplication) RuntimeEnvironment.getApplication();
        session = app.state;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        ShadowSettings.setCanDrawOverlays(true);
        // With notification_details on, the notification text includes the number and its class.
        app.getSharedPreferences("settings", 0).edit().putBoolean("notification_details", true).commit();
        // One SIM, so call-state callbacks count as reliable.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Subscription 1 maps to the same TelephonyManager whose call state the tests set through
        // its shadow.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        service = Robolectric.setupService(ScreeningService.class);
    }

    String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        // String.valueOf turns a missing text into null, so a later contains check fails instead
        // of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void callsShowOverlayAndNotificationThenEndWhenIdle() throws Exception {
        service.onScreenCall(call("tel:03-1234-5678"));
        shadowOf(Looper.getMainLooper()).idle();
        // The handle's separators are stripped before it becomes the session number.
        assertEquals("0312345678", session.number);
        assertNotNull(session.overlayLayout);
        assertTrue(notificationText().contains("0312345678 · Parts of Tokyo · landline"));

        // The overlay's G button opens the Google search for the number.
        Button google = (Button) session.overlayLayout.getChildAt(0);
        google.performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertTrue(search.getDataString().contains("q=0312345678"));
        // Opening the search also removes the overlay.
        assertNull(session.overlayLayout);

        // +8190 becomes 090 because the country code is replaced by a leading 0.
        service.onScreenCall(call("tel:+8190-1234-5678"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09012345678", session.number);
        assertTrue(notificationText().contains("09012345678 · Mobile number"));

        // A sip handle is not a tel number, so screening skips it, as the log check below
        // confirms.
        service.onScreenCall(call("sip:someone@example.com"));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing followed by idle ends the session, which clears its context.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(session.context);
        String log = log(app);
        for (String step : new String[]{"screening valid number; UI queued", "incoming overlay=true",
                "notification posted", "query source=overlay_google", "screening skip: non-tel handle",
                "session ended by phone state"}) {
            // Only containment is checked, not the order of the steps; the step text doubles as
            // the failure message.
            assertTrue(step, log.contains(step));
        }
    }

    @Test
    public void lockedScreenAsksThroughLockPrompt() {
        // Mode 1 with short_lock set and a locked keyguard makes the ringing call start
        // LockPromptActivity.
        app.getSharedPreferences("settings", 0).edit().putInt("compatibility_mode", 1).commit();
        app.getSharedPreferences("routing", 0).edit().putBoolean("short_lock", true).commit();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        service.onScreenCall(call("tel:0612345678"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPromptActivity.class.getName(), prompt.getComponent().getClassName());
        LockPromptActivity activity = Robolectric.buildActivity(LockPromptActivity.class, prompt).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
        Intent lookup = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationLookupActivity.class.getName(), lookup.getComponent().getClassName());
        assertEquals("google", lookup.getStringExtra("action"));
        assertTrue(lookup.getBooleanExtra("from_locked_overlay", false));
    }

    @Test
    public void notificationActionRunsLookupAndPhoneStateIsLogged() throws Exception {
        service.onScreenCall(call("tel:0451234567"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        Robolectric.buildActivity(NotificationLookupActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertTrue(search.getDataString().contains("q=0451234567"));
        // The system phone-state broadcast with state RINGING is also received and logged.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log(app).contains("phone broadcast state=RINGING"));
    }
}
