/*
 * Turns an alarm intent into a posted notification. Its extras give the title, ticker and content
 * text, and its notificationId serves as both the pending intent's request code and the
 * notification id.
 */
package com.evdatec.sminc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms set by SpaceMinerIncActivity.scheduleLocalNotification and posts their
 * notification, which opens the game when tapped and then clears itself.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
    /**
     * Used both to create the channel and to assign it, so the two must match.
     */
    static private final String CHANNEL_ID = "SMINC";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra gives 0, and notifications posted with the same id replace one another.
        final int id = intent.getIntExtra("notificationId", 0);
        final Intent launchIntent = new Intent(context, SpaceMinerIncActivity.class);
        // Needed because the activity is started from a receiver context, not from an activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.evdatec_logo)
            .setContentTitle(intent.getStringExtra("titleText"))
            .setTicker(intent.getStringExtra("tickerText"))
            .setContentText(intent.getStringExtra("contentText"))
            .setContentIntent(PendingIntent.getActivity(context, id, launchIntent, 0))
            .setAutoCancel(true);

        // From API 26 a notification shows only on a channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Runs on every alarm; creating a channel whose id already exists keeps that channel.
            notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        notificationManager.notify(id, builder.build());
    }
}
