/*
 * Checks that AlarmHelper schedules notification alarms with AlarmManager, that firing them posts
 * notifications opening MainActivity, and that CancelNotifications clears the alarms, the shown
 * notifications and the request codes kept in the "alerts" preferences. Each test builds
 * MainActivity with Robolectric and uses the helper the activity holds. Robolectric shadows let
 * the test list scheduled alarms, fire them and read the posted notifications.
 */
package com.obvovel.flyingfever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmHelperTest {
    private MainActivity activity;
    private AlarmHelper alarms;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = activity.alarmHelper;
        alarmManager = activity.getSystemService(AlarmManager.class);
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private void fireAll() {
        // Firing sends each alarm's PendingIntent; running the main looper lets the receiver post
        // its notification before the test reads it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) shadowOf(alarmManager).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences alerts() {
        // The helper keeps one request code per alarm here, under keys alertid0, alertid1 and so
        // on.
        return activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    }

    @Test
    public void scheduledAlarmPostsNotificationThatOpensMainActivity() {
        long before = System.currentTimeMillis();
        // The delay is in seconds, so 60 should come due about 60000 ms after the call.
        alarms.SetNotification(60, "Fuel", "Come back", "ic_stat_notify", "{\"gift\":1}");
        alarms.SetNotification(120, "Bonus", "Coins", "", "{}");
        assertEquals(2, scheduled().size());
        long due = scheduled().get(0).getTriggerAtMs() - before;
        // The trigger time minus the time taken before the call must fall within [60000, 61000)
        // ms.
        assertTrue("due in 60 s, was " + due, due >= 60000 && due < 61000);

        fireAll();

        // Notifications are numbered 0, 1 and so on in the order their alarms were set.
        Notification first = shadowOf(notificationManager).getNotification(0);
        assertEquals("Fuel", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A named icon gives a large icon, while the empty name for the second notification gives
        // none.
        assertNotNull(first.getLargeIcon());
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification second = shadowOf(notificationManager).getNotification(1);
        assertEquals("Bonus", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(second.getLargeIcon());
    }

    @Test
    @Config(instrumentedPackages = "com.obvovel.flyingfever")
    public void notificationsSetWithinOneMillisecondAllStayScheduled() {
        // Robolectric's clock stands still in instrumented code, so all three share one millisecond.
        for (int i = 0; i < 3; i++) alarms.SetNotification(60, "Fuel " + i, "Come back", "", "");
        // Each of the three stays scheduled; AlarmManager replaces an alarm set again with an
        // equal PendingIntent, so a shared one would leave only one alarm.
        assertEquals(3, scheduled().size());
    }

    @Test
    public void cancelNotificationsCancelsAlarmsShownNotificationsAndKeys() {
        alarms.SetNotification(60, "Fuel", "Come back", "", "");
        fireAll();
        alarms.SetNotification(300, "Later", "Soon", "", "");
        // The first alarm has fired and shows a notification, the second is still pending, and
        // both keys remain in the preferences.
        assertEquals(1, notificationManager.getActiveNotifications().length);
        assertEquals(2, alerts().getAll().size());
        // The only alarm still scheduled is the second, and its request code is the value stored
        // under alertid1.
        int laterRequestCode = shadowOf(scheduled().get(0).operation).getRequestCode();
        assertEquals(laterRequestCode, alerts().getInt("alertid1", -1));

        alarms.CancelNotifications();

        assertEquals(0, scheduled().size());
        assertEquals(0, notificationManager.getActiveNotifications().length);
        assertTrue(alerts().getAll().isEmpty());

        // Numbering starts again at 0.
        alarms.SetNotification(10, "Again", "From zero", "", "");
        assertEquals(1, alerts().getAll().size());
        // After cancelling, the stored keys are gone and the next alarm is numbered 0 again.
        assertTrue(alerts().contains("alertid0"));
        fireAll();
        assertNotNull(shadowOf(notificationManager).getNotification(0));
    }

    @Test
    public void delayOfZeroOrLessSchedulesNothing() {
        alarms.SetNotification(0, "Never", "Zero", "", "");
        alarms.SetNotification(-5, "Never", "Negative", "", "");
        // Delays of zero and below store no key and use up no number, so the next alarm gets
        // alertid0.
        assertEquals(0, scheduled().size());
        assertTrue(alerts().getAll().isEmpty());

        alarms.SetNotification(5, "Now", "First id", "", "");
        assertTrue(alerts().contains("alertid0"));
    }
}
