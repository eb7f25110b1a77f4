/*
 * Schedules and delivers a daily reminder notification. startAlarm, called on an instance built
 * with a Context, registers a repeating alarm whose broadcast comes back to this same receiver
 * class. The system then creates the receiver through the no-argument constructor and calls
 * onReceive, which posts a notification that opens MainActivity.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** The app's daily reminder: an alarm that posts a notification inviting the user back. */
public class AlarmService extends BroadcastReceiver {

    static final String CHANNEL_ID = "reminder";
    /**
     * A fixed id, so each day's reminder replaces the previous one if it is still shown.
     */
    static final int NOTIFICATION_ID = 1;

    private Context context;

    /**
     * Used by the system when the alarm's broadcast arrives; startAlarm needs the other
     * constructor, because this one leaves context null.
     */
    public AlarmService() {
    }

    public AlarmService(Context context) {
        this.context = context;
    }

    /** Schedules the reminder: first after a day, then daily, at times the system may shift. */
    public void startAlarm() {
        // Request code 0 with the same explicit intent yields the same PendingIntent on each call,
        // so scheduling again replaces the earlier alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmService.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device; the first firing is one day
        // from now.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel; creating one whose id already exists
            // only updates its name, so repeating it on every reminder is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.loading_splash)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(openApp)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
