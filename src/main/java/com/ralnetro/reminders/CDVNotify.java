/*
 * Cordova plugin that schedules a daily repeating alarm at a requested hour, whose broadcast
 * AlarmReceiver turns into the reminder notification.
 */
package com.ralnetro.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CDVNotify extends CordovaPlugin {

    CallbackContext cc;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        boolean r = false;

        cc = callbackContext;

        // Any other action returns false, which Cordova reports back to JavaScript as an invalid
        // action.
        if (action.equals("showNotification")) {
            int hour = data.getInt(0);
            showNotification(hour);
            r = true;
        }
        return r;
    }

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    private void showNotification(int hour) {
        alarmMgr = (AlarmManager)cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(cordova.getActivity(), AlarmReceiver.class);
        // Request code 0 and flags 0 yield the same PendingIntent on every call, so scheduling
        // again replaces the earlier alarm instead of adding another.
        alarmIntent = PendingIntent.getBroadcast(cordova.getActivity(), 0, intent, 0);
        // Repeat the alarm daily, starting at the next given hour
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: hour 9 requested at 10:30 gives today 09:00, already past, so the first alarm
        // is tomorrow 09:00; a time exactly equal to now also moves a day ahead.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Inexact repeating lets the system batch delivery, so the reminder may come somewhat
        // after the hour; RTC_WAKEUP wakes the device for it.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }
}
