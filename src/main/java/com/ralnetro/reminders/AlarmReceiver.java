/*
 * Posts a fixed reminder notification whenever its broadcast arrives, which is how the daily alarm
 * set in CDVNotify reaches the user; any failure while building or posting it is only printed.
 */
package com.ralnetro.reminders;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ralnetro.drj.R;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            // Defaults are set twice and the later call replaces the earlier, so the notification
            // sounds and flashes lights but drops the vibration DEFAULT_ALL would add; auto-cancel
            // removes it once tapped.
            mBuilder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon)
                    .setTicker("Dr. Juan 24/7")
                    .setContentTitle("Dr. Juan 24/7")
                    .setContentText("Acuérdate de seguir tu receta de bienestar.")
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    ;

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each day's notification replace the previous one if it is still
            // showing.
            mNotificationManager.notify(1, mBuilder.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
