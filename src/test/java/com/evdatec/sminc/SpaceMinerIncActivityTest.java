/*
 * Integration tests of SpaceMinerIncActivity start-up, lifecycle, push registration and
 * game-services connection, read back from engine and SDK log lines. start() builds a fully set-up
 * activity, and log() filters either all engine lines or one tag's messages by prefix. Static
 * settings that tests change (the init flag, the push service and stored preferences) are set
 * before start or restored in finally.
 */
package com.evdatec.sminc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evdatec.mercury.EngineLog;
import com.evdatec.mercury.HGActivity;
import com.evdatec.mercury.HGSharedPreferences;
import com.evdatec.sminc.SpaceMinerIncActivity.PushNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpaceMinerIncActivityTest
{
    private static ActivityController<SpaceMinerIncActivity> start()
    {
        return Robolectric.buildActivity(SpaceMinerIncActivity.class).setup();
    }

    /**
     * A null tag searches every engine line; otherwise only the messages logged under that tag are
     * searched. Only lines starting with prefix are kept.
     */
    private static List<String> log(String tag, String prefix)
    {
        List<String> out = new ArrayList<>();
        for (String s : tag == null ? EngineLog.lines() : EngineLog.messages(tag))
        {
            if (s.startsWith(prefix))
            {
                out.add(s);
            }
        }
        return out;
    }

    /** Start: engine startup with the manifest's version and build, then window and game startup; splash hidden on idle; SDKs started. */
    @Test
    public void startRunsEngineAndHidesSplash() throws Exception
    {
        // m_finishedInit is static, so it is reset to false through reflection; otherwise an
        // earlier test could already have set it, and the check after idling would prove nothing.
        Field fin = HGActivity.class.getDeclaredField("m_finishedInit");
        fin.setAccessible(true);
        fin.setBoolean(null, false);
        SpaceMinerIncActivity a = start().get();
        List<String> e = EngineLog.lines();
        // The start-up line is found by its prefix, which fixes version "1.0" and build 1.
        int s = e.indexOf(log(null, "Mercury.startup(object, 1.0, 1, ").get(0));
        // Engine start-up must come before initWindow, which must come before the game's own
        // startup call.
        assertTrue(s < e.indexOf("Mercury.initWindow()") && e.indexOf("Mercury.initWindow()") < e.indexOf("SpaceMinerIncActivity.startup()"));
        // Hiding the splash is posted to the main looper, so it only happens after idling.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = a.findViewById(android.R.id.content);
        View splash = null;
        // The splash is taken to be the LinearLayout child of the content view; if there were
        // several, the last one would be used.
        for (int i = 0; i < content.getChildCount(); i++)
        {
            if (content.getChildAt(i) instanceof LinearLayout)
            {
                splash = content.getChildAt(i);
            }
        }
        assertTrue(fin.getBoolean(null));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, a.getGLView().getVisibility());
        // The SDK logs are checked only after the advertiser-info engine call appears.
        EngineLog.await("Mercury.setAdvertiserInfo(");
        assertFalse(EngineLog.messages("Adjust").isEmpty());
        assertTrue(EngineLog.messages("IronSource").contains("init YOUR_IRONSOURCE_APP_KEY"));
        // Billing setup fails exactly once during start.
        assertEquals(1, log("SMINC", "IabHelper setup failure").size());
    }

    /** Lifecycle: pause, stop, restart, resume reach the engine in order; resume cancels alarms and notifications. */
    @Test
    public void lifecycleReachesEngineAndResumeCancelsNotifications()
    {
        ActivityController<SpaceMinerIncActivity> c = start();
        AlarmManager am = (AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // An alarm and a notification are put in place first, so that resume has something to
        // cancel.
        SpaceMinerIncActivity.scheduleLocalNotification(5, "t", "c", 60000);
        nm.notify(1, new Notification());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        ShadowLog.clear();
        c.pause().stop().restart().resume();
        // Exactly four "Mercury.app" lines are expected, in the order pause, stop, restart,
        // resume.
        assertEquals(Arrays.asList("Mercury.appSuspended()", "Mercury.appEnteredBackground()",
                "Mercury.appEnteringForeground()", "Mercury.appResumed()"), log(null, "Mercury.app"));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Push: by default start registers with GCM under the sender id; the id stays "". */
    @Test
    public void pushRegistersGcmByDefault()
    {
        start();
        assertEquals(Arrays.asList("register [YOUR_GCM_SENDER_ID]"), EngineLog.messages("GCMRegistrar"));
        // GCM's registration ID stays "", while ADM's below is null.
        assertEquals("", SpaceMinerIncActivity.getGCMRegistrationId());
    }

    /** Push: notifications off never unregisters an unregistered GCM; ADM registers when configured. */
    @Test
    public void pushOffAndAdm()
    {
        // Notifications are switched off before start, so start skips GCM registration.
        HGSharedPreferences.putInt(RuntimeEnvironment.getApplication(), "notifications", 0);
        ActivityController<SpaceMinerIncActivity> c = start();
        assertTrue(EngineLog.messages("GCMRegistrar").isEmpty());
        // With nothing registered, unregisterGCM returns false.
        assertFalse(SpaceMinerIncActivity.unregisterGCM());
        PushNotificationService p = SpaceMinerIncActivity.PUSH_NOTIFICATION_SERVICE;
        try
        {
            SpaceMinerIncActivity.PUSH_NOTIFICATION_SERVICE = PushNotificationService.AmazonDeviceMessaging;
            HGSharedPreferences.putInt(c.get(), "notifications", 1);
            // The restart cycle re-runs push setup, now with ADM chosen and notifications on.
            c.pause().stop().restart();
            assertTrue(SpaceMinerIncActivity.supportsADM());
            assertEquals(Arrays.asList("startRegister"), EngineLog.messages("ADM"));
            assertNull(SpaceMinerIncActivity.getADMRegistrationId());
            assertTrue(EngineLog.messages("GCMRegistrar").isEmpty());
        }
        finally
        {
            SpaceMinerIncActivity.PUSH_NOTIFICATION_SERVICE = p;
        }
    }

    /** Game services: a failed connect shows the error dialog, which blocks reconnecting until dismissed or resolved. */
    @Test
    public void gameServicesErrorDialogGatesConnect()
    {
        ActivityController<SpaceMinerIncActivity> c = start();
        // The first connect is made during start, and its failure leaves an error dialog showing.
        assertEquals(1, log("GoogleApiClient", "connect").size());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // While the dialog is showing, restarting does not connect again.
        c.pause().stop().restart();
        assertEquals(1, log("GoogleApiClient", "connect").size());
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the dialog has been dismissed and the looper idled, the next restart connects
        // again.
        c.stop().restart();
        assertEquals(2, log("GoogleApiClient", "connect").size());
        // An activity result for request 1001 also triggers a new connect.
        c.get().onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals(3, log("GoogleApiClient", "connect").size());
        assertFalse(SpaceMinerIncActivity.getIsSignedInToGameServicesPlatform());
        SpaceMinerIncActivity.showAchievementsUI();
        // With no sign-in, asking for the achievements UI starts no activity.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
