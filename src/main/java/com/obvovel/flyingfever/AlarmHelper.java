/*
 * Schedules local notifications with AlarmManager and posts them when the alarm fires.
 * SetNotification packs the title, body, a sequential id and an optional image and data into a
 * broadcast intent. It registers that intent under a request code derived from the clock and saves
 * the code in the "alerts" preferences under "alertid" plus the index. AlarmReceiver builds and
 * posts the notification, creating its channel on API 26 and later. CancelNotifications removes
 * posted notifications, cancels each alarm whose code was saved, and resets the index so numbering
 * starts again from 0.
 */
package com.obvovel.flyingfever;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AlarmHelper
{
    private static final String TAG = "AlarmHelper";

    private final Activity activity;
    /**
     * Starts at -1 so the first notification gets index 0. The same index is the notification id
     * and the suffix of the preferences key.
     */
    private int notificationCount = -1;

    /**
     * Static, so it can be instantiated without an AlarmHelper or its Activity.
     */
    public static class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "Ring ring ring!");

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            Intent resultIntent = new Intent(context, MainActivity.class);
			// SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity forward instead
			// of stacking a new one.
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share the same tap
            // PendingIntent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                CharSequence name = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel id has to match the one passed to both builders below, or the
                // notification has no channel on API 26 and later.
                NotificationChannel channel = new NotificationChannel(
                        "AirplaneChefNotificationChannel",
                        name,
                        importance);

                notificationManager.createNotificationChannel(channel);
            }

            Notification notification;
            // The large icon is added only for a non-empty image name, looked up as a drawable
            // resource.
            if(intent.getStringExtra("image") != null &&
                    intent.getStringExtra("image").length() > 0)
            {
                notification = new NotificationCompat.Builder(context,
                        "AirplaneChefNotificationChannel").setAutoCancel(true)
                        .setContentTitle(intent.getCharSequenceExtra("title"))
                        .setContentText(intent.getCharSequenceExtra("body"))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentIntent(resultPendingIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                context.getResources()
                                        .getIdentifier(intent.getStringExtra("image"),
                                                "drawable",
                                                context.getPackageName()),
                                new BitmapFactory.Options()))
                        .build();
            }
            else
            {
                notification = new NotificationCompat.Builder(context,
                        "AirplaneChefNotificationChannel").setAutoCancel(true)
                        .setContentTitle(intent.getCharSequenceExtra("title"))
                        .setContentText(intent.getCharSequenceExtra("body"))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentIntent(resultPendingIntent)
                        .build();
            }
            try
            {
                // A missing id extra defaults to 1, and a repeated id replaces the earlier
                // notification. A SecurityException is swallowed, so a refused post is dropped
                // silently instead of crashing the receiver.
                notificationManager.notify(intent.getIntExtra("id", 1), notification);
            }
            catch(SecurityException ignored)
            {
            }
        }
    }

    public AlarmHelper(Activity act)
    {
        activity = act;
    }

    public void SetNotification(final long delay,
            final String title,
            final String body,
            final String image,
            final String data)
    {
        // Non-positive delays return before notificationCount is advanced, so they use up no
        // index.
        if(delay <= 0)
        {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("id", ++notificationCount);
        // data and image must not be null; an empty string leaves the extra out, and the
        // receiver's empty check then skips the large icon.
        if(!data.isEmpty())
        {
            intent.putExtra("data", data);
        }
        if(!image.isEmpty())
        {
            intent.putExtra("image", image);
        }
        // A request code taken from the clock, offset by the notification index, gives each alarm
        // its own PendingIntent instead of replacing the previous one, even within one millisecond.
        int alertId = (int)System.currentTimeMillis() + notificationCount;
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity,
                alertId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The delay is in seconds, so 60 fires one minute from now; RTC_WAKEUP wakes the device
        // when it fires.
        alarmMgr.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delay * 1000,
                alarmIntent);

        SharedPreferences.Editor editor = activity.getSharedPreferences("alerts",
                Context.MODE_PRIVATE).edit();
        // The key suffix matches the id extra, so CancelNotifications can find the entries by
        // counting up from 0.
        editor.putInt("alertid" + String.valueOf(notificationCount), alertId);
        // commit writes synchronously, so the saved code exists before the method returns.
        editor.commit();

        Log.d(TAG,
                "Created pending intent with id " + alertId + " after " + delay +
                        " seconds");
    }

    public void CancelNotifications()
    {
        SharedPreferences sharedPref = activity.getSharedPreferences("alerts",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        AlarmManager alarmMgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AlarmReceiver.class);

        int currentCount = 0;

        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Clears notifications that have already been posted, while the loop below stops alarms
        // that have not fired yet.
        notificationManager.cancelAll();

        // The bound is the live entry count, and removals stay in the editor until the final
        // commit, so the size does not shrink mid-loop. For example, alertid0 to alertid2 give a
        // size of 3, and indices 0, 1 and 2 are checked.
        while(currentCount < sharedPref.getAll().size())
        {
            // -1 marks an index with no saved code.
            int alertId = sharedPref.getInt("alertid" + String.valueOf(currentCount), -1);

            if(alertId != -1)
            {
                // The same request code and an intent for the same receiver match the registered
                // PendingIntent, because extras are ignored when intents are compared.
                PendingIntent pIntent = PendingIntent.getBroadcast(activity,
                        alertId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE);

                if(pIntent != null)
                {
                    alarmMgr.cancel(pIntent);
                    pIntent.cancel();
                }

                editor.remove("alertid" + String.valueOf(currentCount));
                Log.d(TAG, "Removed intent with id " + alertId);
            }

            ++currentCount;
        }
        // The next SetNotification reuses id 0 and key alertid0.
        notificationCount = -1;

        editor.commit();
    }
}
