/*
 * Builds and posts the app's notifications, each on its own channel and each opening a given
 * screen when tapped. Every builder first ensures its channel exists via
 * createNotificationChannel, which does nothing below Android O. It then makes an intent for the
 * target activity, wraps it in an immutable PendingIntent and assembles the notification with
 * NotificationCompat and the shared small icon from getNotificationIcon. The show methods cancel
 * and repost under a fixed id, so a new notification replaces the previous one of its kind, while
 * buildTtsNotification only returns the Notification to its caller. A null context yields nothing,
 * and exceptions are printed and swallowed.
 */
package com.dravilix.calltalk.location;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.ui.CallerRingtoneSplashScreen;
import com.dravilix.calltalk.ui.MainActivity;
import com.dravilix.calltalk.ui.RecentCallLogScreen;

public class NotificationHelper {
    /**
     * Creating a channel whose id already exists is allowed and keeps the user's settings for it,
     * so callers can run this before every notification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String id, String channelName, String desc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, channelName, importance);
            channel.setDescription(desc);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Lollipop and later get the ic_ringtoneicon_rounded144 drawable, older versions the launcher
     * icon.
     */
    public static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_ringtoneicon_rounded144 : R.drawable.ic_launcher;
    }

    public static void showSetupAnnouncerNotification(Context context) {
        if (context != null) {
            try {
                // The channel id here must equal the one given to the builder below, or the
                // notification is not shown on Android O and later.
                createNotificationChannel(context, "SetupNotificationAnnouncerNotificationChannel", "SetupNotificationChannel", context.getString(R.string.channel_desc_tts));
                Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                resultIntent.putExtra("isFromNotif", true);
                resultIntent.putExtra("screen_type", "screen_type_notification_settings");
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // addParentStack adds MainActivity's declared parent activities, so the
                // PendingIntent built from the stack launches them beneath it and Back walks up
                // that hierarchy.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // With request code 0 and FLAG_UPDATE_CURRENT, a later call reuses the same
                // PendingIntent and refreshes its extras; FLAG_IMMUTABLE keeps the receiver from
                // changing them and is required when targeting Android 12 and above.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SetupNotificationAnnouncerNotificationChannel");
                builder.setSmallIcon(getNotificationIcon());
                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setContentText(context.getString(R.string.msg_complete_notification_announcer_setup));
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Each show method has its own fixed id, 720 here, 710 and 700 below; cancelling
                // before notify removes any earlier notification with that id, so at most one of
                // each kind is shown.
                int notificationId = 720;
                notificationManager.cancel(notificationId);
                notificationManager.notify(notificationId, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the notification without posting it, or null when context is null or building
     * throws, so callers must handle null.
     */
    public static Notification buildTtsNotification(Context context) {
        if (context != null) {
            try {

                //set activity intent on click of this notification
                createNotificationChannel(context, "TTSNotificationChannel", "TTSNotificationChannel", context.getString(R.string.channel_desc_tts));

                Intent resultIntent = new Intent(context, CallerRingtoneSplashScreen.class);
                // NEW_TASK together with CLEAR_TASK clears the app's existing task, so a tap opens
                // CallerRingtoneSplashScreen in a fresh one.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(resultIntent);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TTSNotificationChannel");
                builder.setSmallIcon(getNotificationIcon());
                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                return builder.build();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null callData throws inside the try and is caught, so nothing is posted in that case.
     */
    public static Notification showRecentCallNotification(Context context, CallData callData) {
        if (context != null) {
            try {

                //set activity intent on click of this notification
                createNotificationChannel(context, "RecentCallNotificationChannel", "RecentCallNotificationChannel", context.getString(R.string.channel_desc_tts));

                Intent resultIntent = new Intent(context, RecentCallLogScreen.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // setFlags replaced any flags on the intent, and addFlags ORs these two onto
                // NEW_TASK and CLEAR_TASK.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The call's number, time, duration and type travel to RecentCallLogScreen as
                // intent extras.
                resultIntent.putExtra("number", callData.getNumber());
                resultIntent.putExtra("call_time", callData.getCallTime());
                resultIntent.putExtra("call_duration", callData.getCallDuration());
                resultIntent.putExtra("call_type", callData.getCallType());
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(resultIntent);
                // Every call uses request code 0 and FLAG_UPDATE_CURRENT for this activity, so a
                // newer call's extras overwrite those of an earlier pending tap.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "RecentCallNotificationChannel");
                builder.setSmallIcon(getNotificationIcon());
                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setContentText(context.getString(R.string.msg_check_recent_call_info));
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                int notificationId = 710;
                notificationManager.cancel(notificationId);
                notificationManager.notify(notificationId, notification);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The notification is posted rather than returned, so the result is null on every path.
        return null;
    }

    /**
     * Same flow as the announcer setup notification, but it opens CallerRingtoneSplashScreen on
     * SetupNotificationChannel under id 700 and also returns null.
     */
    public static Notification showSetupNotification(Context context) {
        if (context != null) {
            try {

                //set activity intent on click of this notification
                createNotificationChannel(context, "SetupNotificationChannel", "SetupNotificationChannel", context.getString(R.string.channel_desc_tts));

                Intent resultIntent = new Intent(context, CallerRingtoneSplashScreen.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(resultIntent);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SetupNotificationChannel");
                builder.setSmallIcon(getNotificationIcon());
                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setContentText(context.getString(R.string.msg_complete_setup));
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                int notificationId = 700;
                notificationManager.cancel(notificationId);
                notificationManager.notify(notificationId, notification);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
