/*
 * Checks through CordovaHost that CDVNotify's showNotification action schedules a daily wake-up
 * alarm at the hour it is given, and that firing the alarm posts the reminder notification. It
 * also checks that an unknown action returns false and schedules nothing.
 */
package com.ralnetro.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;

import com.ralnetro.drj.CordovaHost;
import com.ralnetro.drj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final CordovaHost host = new CordovaHost();

    @Test
    public void dailyAlarmAtTheHourPostsTheReminder() throws Exception {
        assertTrue(host.execute("CDVNotify", "showNotification", "[9]"));

        // Takes the first scheduled alarm, which is assumed to be the reminder.
        ScheduledAlarm alarm = host.alarms().getScheduledAlarms().get(0);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(9, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        // A zero remainder means the seconds and milliseconds were cleared, so the alarm fires at
        // exactly 09:00:00.000.
        assertEquals(0, alarm.triggerAtTime % 60000);
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        // The alarm must be the next 9:00. If 9:00 has already passed today, it falls tomorrow,
        // which is still at most one day ahead.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);

        host.fireAlarms();
        // The reminder is looked up under notification id 1.
        Notification notification = host.notifications().getNotification(1);
        assertEquals("Dr. Juan 24/7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Acuérdate de seguir tu receta de bienestar.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // Returning false is how Cordova is told that the action is not recognised.
        assertFalse(host.execute("CDVNotify", "cancelNotification", "[9]"));
        assertTrue(host.alarms().getScheduledAlarms().isEmpty());
    }
}
