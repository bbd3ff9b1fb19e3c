/*
 * Carries a push notification's payload (type, url, request, replyID, reply) between components as
 * a Parcelable, and builds one from a Firebase RemoteMessage. buildFromRemoteMessage reads the
 * message's data map. When the data names a request, it fetches that Request before handing the
 * object to a BuildCallback. The parcel constructor and writeToParcel must read and write the
 * fields in the same order: type, request, replyID, reply, url. A static helper registers the
 * broadcast receivers that screens use for these notifications.
 */
package com.prinoto.specular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.prinoto.api.Callback;
import com.prinoto.api.Reply;
import com.prinoto.api.Request;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RemoteNotification implements Parcelable {
    public RemoteNotificationType type;
    public String url;
    public Request request;
    public Integer replyID;
    public Reply reply;

    public RemoteNotification() {
    }

    /**
     * Registers a screen's notification receiver on the application context, so it is unregistered
     * there too. Not exported: only this app's own broadcasts reach it.
     */
    static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 (TIRAMISU) and later take an export flag when a receiver is registered at
        // runtime; older versions accept only the receiver and filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. An empty or unknown type
     * string makes getByName throw, and the catch turns that into a null type so unparceling still
     * completes.
     */
    public RemoteNotification(Parcel in) {
        try {
            type = RemoteNotificationType.getByName(in.readString());
        } catch (Exception e) {
            type = null;
        }
        request = in.readParcelable(Request.class.getClassLoader());
        // A null replyID was written as 0, so after a round trip it comes back as 0 rather than
        // null.
        replyID = in.readInt();
        reply = in.readParcelable(Reply.class.getClassLoader());
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as an empty string, which the parcel constructor turns back into
        // null.
        dest.writeString(type==null?"":type.getName());
        dest.writeParcelable(request, 0);
        dest.writeInt(replyID==null?0:replyID);
        dest.writeParcelable(reply, 0);
        dest.writeString(url);
    }

    /**
     * Parcelable requires this static field; readParcelable and getParcelableExtra use it to
     * rebuild instances from a parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public RemoteNotification createFromParcel(Parcel in) {
            return new RemoteNotification(in);
        }

        @Override
        public RemoteNotification[] newArray(int size) {
            return new RemoteNotification[size];
        }
    };

    /**
     * When the data names a requestID, success is reported only after that request has been
     * fetched; without one, at once. Empty data is reported as a failure.
     */
    public static void buildFromRemoteMessage(RemoteMessage remoteMessage, final BuildCallback callback) {
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            final RemoteNotification remoteNotification = new RemoteNotification();

            // An unrecognised or missing type makes getByName throw. That exception leaves this
            // method directly rather than reaching callback.onFailure.
            remoteNotification.type = RemoteNotificationType.getByName(data.get("type"));
            if (data.containsKey("url")) remoteNotification.url = data.get("url");
            // A non-numeric replyID makes Integer.valueOf throw NumberFormatException, which also
            // propagates to the caller.
            if (data.containsKey("replyID")) remoteNotification.replyID = Integer.valueOf(data.get("replyID"));

            if (data.containsKey("requestID")) {
                // The result arrives later through Request.fetch's callback. The request field is
                // filled in only on success; on failure the partly built notification is dropped
                // and only the exception is passed on.
                Request.fetch(Integer.parseInt(data.get("requestID")), new Request.FetchCallback() {
                    @Override
                    public void onSuccess(Request request) {
                        super.onSuccess(request);
                        remoteNotification.request = request;
                        if (callback != null) callback.onSuccess(remoteNotification);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        super.onFailure(exception);
                        if (callback != null) callback.onFailure(exception);
                    }
                });
            } else if (callback != null) {
                callback.onSuccess(remoteNotification);
            }
        } else if (callback != null) {
            callback.onFailure(new Exception("Notification data is unavailable"));
        }
    }

    /**
     * Extends the base Callback with an onSuccess that carries the built notification and then
     * forwards to the base no-argument onSuccess.
     */
    public static class BuildCallback extends Callback {
        public void onSuccess(RemoteNotification remoteNotification) {
            super.onSuccess();
        }
    };
}
