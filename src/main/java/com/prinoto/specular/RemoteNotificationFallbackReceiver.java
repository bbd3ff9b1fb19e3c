/*
 * Turns a broadcast carrying a RemoteNotification and its RemoteMessage into a system
 * notification, but only for five of the types; any other type is ignored. Tapping the
 * notification opens LandingActivity with the RemoteNotification in its extras, and the message's
 * "body" value becomes the text. Notifications are tagged by type with id 0, so a new one of a
 * type replaces the one already shown for that type.
 */
package com.prinoto.specular;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class RemoteNotificationFallbackReceiver extends BroadcastReceiver {
    private static final String TAG = "BS_fallbackBroadcastRec";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both extras are required. remoteNotification and its type are dereferenced right away,
        // and remoteMessage supplies the body text further down.
        RemoteNotification remoteNotification = intent.getParcelableExtra("remoteNotification");
        RemoteMessage remoteMessage = intent.getParcelableExtra("remoteMessage");

        Log.i(TAG, "RemoteNotificationFallbackReceiver received a notification: " + remoteNotification.type.getName());

        if (remoteNotification.type == RemoteNotificationType.NEW_REQUEST
                || remoteNotification.type == RemoteNotificationType.NEW_REPLY
                || remoteNotification.type == RemoteNotificationType.NO_REPLY
                || remoteNotification.type == RemoteNotificationType.GOTO_TIPS
                || remoteNotification.type == RemoteNotificationType.GOTO_WEB
                ) {
            Intent notificationIntent = new Intent(context, LandingActivity.class);
            Bundle b = new Bundle();
            b.putParcelable("remoteNotification", remoteNotification);
            notificationIntent.putExtras(b);

            // With CLEAR_TOP, if LandingActivity is already in the task, the activities above it
            // are finished and it receives this intent.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets this PendingIntent be sent only once. Extras don't tell
            // PendingIntents apart, so each type has its own request code (as its own tag below)
            // and FLAG_UPDATE_CURRENT puts this notification's extras into it.
            PendingIntent contentIntent = PendingIntent.getActivity(context, remoteNotification.type.ordinal(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // The notification plays the device's default notification sound.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle("PrinoTo")
                            .setContentText(remoteMessage.getData().get("body"))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(contentIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The tag and id together identify the notification. For example, two NEW_REPLY
            // messages share tag "NEW_REPLY" and id 0, so the second replaces the first, while a
            // NEW_REQUEST one appears alongside them. toString gives the constant name, not the
            // lowercase wire name.
            notificationManager.notify(remoteNotification.type.toString(), 0, notificationBuilder.build());
        }
    }
}
