/*
 * Drives one plugin call end to end inside Robolectric. execute finds the service in the
 * activity's config.xml, creates and initialises the plugin, and keeps whatever it answers in the
 * result field. runServices then runs each service the plugin started, fireAlarms delivers the
 * alarms it scheduled, and the alarm and notification shadows expose what was posted. start calls
 * these steps in that order because each one reads what the step before it left queued. result
 * keeps only the latest answer, so a second sendPluginResult replaces the first.
 */
package com.ralnetro.drj;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

/**
 * The start: plays the part of Cordova (config.xml, the plugin, the page's callback) and of Android
 * (the services and alarms that the plugin started) under Robolectric, and prints what came back.
 * mvn -q test -Dtest=CordovaHost -Dservice=CDVNotify -Daction=showNotification -Dargs='[8]'
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    /**
     * Volatile so that the polling loop in runServices sees a result written from another thread.
     */
    public volatile PluginResult result;

    /** What Cordova does for cordova.exec(success, error, service, action, args) from the page. */
    public boolean execute(String service, String action, String args) throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads the plugin entries and preferences from the app's config.xml resource through the
        // activity.
        parser.parse(activity);
        for (PluginEntry entry : parser.getPluginEntries()) {
            if (entry.service.equals(service)) {
                // The plugin class needs a public no-argument constructor for this reflective
                // creation.
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
                // The web view is passed as null, so the plugin runs without a page behind it.
                plugin.privateInitialize(service, new CordovaInterfaceImpl(activity), null, parser.getPreferences());
                // Overriding sendPluginResult stops the answer from going to a web view and only
                // stores it for the test to read.
                return plugin.execute(action, new JSONArray(args), new CallbackContext(service, null) {
                    @Override
                    public void sendPluginResult(PluginResult pluginResult) {
                        result = pluginResult;
                    }
                });
            }
        }
        // Reached only when no config.xml entry names the requested service.
        throw new ClassNotFoundException("No plugin for " + service);
    }

    /** Android's part: runs each started service until it answered at once or stopped itself. */
    public void runServices() throws Exception {
        Intent intent;
        // Each call removes the intent it returns, so the loop ends once every started service has
        // been taken, including any started while the loop runs.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Creates the service and delivers the intent with flags 0 and start id 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            boolean answered = result != null;
            // Skips waiting if a result was already present. Otherwise it polls every 10 ms for at
            // most 3000 rounds, about 30 seconds, and stops early once the service stops itself.
            for (int i = 0; i < 3000 && !answered && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
        }
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Android's part: fires each scheduled alarm at its receiver. */
    public void fireAlarms() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        // Running the main looper lets receivers triggered by the fired alarms finish before
        // anything is inspected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void start() throws Exception {
        // args defaults to an empty JSON array when no -Dargs is given.
        System.out.println("execute: " + execute(System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]")));
        runServices();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            System.out.println("alarm: " + new Date(alarm.triggerAtTime) + ", every " + alarm.interval + " ms");
        }
        fireAlarms();
        if (result != null) {
            // getStatus returns an ordinal, which is mapped back to its Status name for printing.
            System.out.println("result: " + PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
        }
        for (Notification notification : notifications().getAllNotifications()) {
            System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        }
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast: " + broadcast + " " + broadcast.getExtras());
        }
    }
}
