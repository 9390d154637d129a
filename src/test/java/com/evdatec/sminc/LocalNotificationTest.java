/*
 * Covers local notifications scheduled through the static SpaceMinerIncActivity calls. An alarm is
 * set for the delay; firing its PendingIntent makes a receiver post the notification; cancelAll
 * removes both notifications and alarms. Each test first sets up the activity and keeps the
 * AlarmManager shadow so scheduled alarms can be inspected.
 */
package com.evdatec.sminc;

import static com.evdatec.sminc.SpaceMinerIncActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    /**
     * Shadow of the application's AlarmManager, refreshed for each test in setUp.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp()
    {
        // The static scheduling calls run after a set-up activity exists.
        Robolectric.buildActivity(SpaceMinerIncActivity.class).setup();
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm fires the receiver, which posts the notification; cancelAll clears notifications and alarms. */
    @Test
    public void alarmPostsNotificationAndCancelAllClears() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        long before = System.currentTimeMillis();
        scheduleLocalNotification(7, "tick", "body", 60000);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time lies between before + 60000 and now + 60000, so the delay is added to
        // the wall-clock time of the call.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        // Sending the alarm's PendingIntent stands for the alarm firing; the receiver then runs
        // when the main looper idles.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is posted under the same id, 7, used when scheduling.
        Notification n = notes.getNotification(7);
        // The title is always "SMINC"; the first text argument becomes the ticker and the second
        // becomes the body.
        assertEquals("SMINC", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("tick", n.tickerText.toString());
        assertEquals("body", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.evdatec_logo, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens SpaceMinerIncActivity through an activity PendingIntent.
        ShadowPendingIntent content = shadowOf(n.contentIntent);
        assertTrue(content.isActivity());
        assertEquals(SpaceMinerIncActivity.class.getName(), content.getSavedIntent().getComponent().getClassName());

        cancelAllLocalNotifications();
        assertEquals(0, notes.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Rescheduling an id leaves one alarm for it, at the latest time. */
    @Test
    public void rescheduleReplacesAlarm()
    {
        // Both calls use id 5, so the second must replace the first alarm rather than add one.
        scheduleLocalNotification(5, "a", "b", 60000);
        long before = System.currentTimeMillis();
        scheduleLocalNotification(5, "a", "b", 120000);
        List<ScheduledAlarm> list = alarms.getScheduledAlarms();
        assertEquals(1, list.size());
        // The first alarm was due no later than about before + 60000, so a trigger at or after
        // before + 120000 can only be the second.
        assertTrue(list.get(0).triggerAtTime >= before + 120000);
    }
}
