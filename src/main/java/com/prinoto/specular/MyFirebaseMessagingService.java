/*
 * Turns each incoming push message into a RemoteNotification and rebroadcasts it inside the app.
 * RemoteNotification.buildFromRemoteMessage parses the message and hands the result to a callback.
 * A non-null result is logged, and a revoked request cancels the shown new-request notification.
 * Both objects then go out as extras of an ordered broadcast limited to this package.
 */
package com.prinoto.specular;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        RemoteNotification.buildFromRemoteMessage(remoteMessage, new RemoteNotification.BuildCallback() {
            @Override
            public void onSuccess(RemoteNotification remoteNotification) {
                super.onSuccess(remoteNotification);
                // A null result builds nothing, so nothing is logged, cancelled or broadcast.
                if (remoteNotification != null) {

                    Gson gson = new Gson();
                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                    Log.d(TAG, "Remote notification object: " + gson.toJson(remoteNotification));

                    // Cancel the new request notification when the request is revoked.
                    if (remoteNotification.type == RemoteNotificationType.REVOKE_REQUEST) {
                        NotificationManager notificationManager =
                                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                        // The tag "NEW_REQUEST" and id 0 must match those used when that
                        // notification was posted, or cancel removes nothing.
                        notificationManager.cancel("NEW_REQUEST", 0);
                    }

                    // Send a broadcast to the components interested in remote notifications.
                    Bundle extras = new Bundle();
                    extras.putParcelable("remoteNotification", remoteNotification);
                    extras.putParcelable("remoteMessage", remoteMessage);

                    Intent intent = new Intent("com.prinoto.onremotenotification");
                    // setPackage limits delivery to receivers in this app's own package.
                    intent.setPackage(getApplicationContext().getPackageName());
                    intent.putExtras(extras);

                    // Ordered delivery passes the intent to receivers one at a time by priority,
                    // and any of them can abort it before the rest see it.
                    getApplicationContext().sendOrderedBroadcast(intent, null);
                }
            }
        });
    }

}
