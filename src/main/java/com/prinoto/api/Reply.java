/*
 * Models a reply to a request, filled by Gson from JSON (id becomes replyID) and passable as a
 * Parcelable with nested author and request objects. Static fetch loads one reply by id. The
 * instance methods rate, report, mark received and delete it by posting to /replies/{id} paths on
 * one shared APIClient. Only setStarRating and markAsReceived change this object, and only after
 * the server reports success; delete and reportAbuse leave its fields as they were.
 */
package com.prinoto.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Reply implements Parcelable {
    private static final String TAG = "BS_Reply";
    /**
     * Captured once when the class loads, so every call here uses the same client instance.
     */
    private static final APIClient apiClient = APIClient.getInstance(); // Get the BS API single instance

    /**
     * Fetch callback; onSuccess with a reply chains to the base onSuccess, so onCompletion runs.
     */
    public static class FetchCallback extends Callback {
        public void onSuccess(Reply reply) { super.onSuccess(); };
    }

    @SerializedName("id")
    public Integer replyID;
    public Integer audioID;
    public String audioURL;
    public String textMsg;
    public Date creation;
    public ReplyStatus status;
    public Boolean received;
    public Integer rating;
    public Integer pointsDelta;
    public User author;
    public Request request;

    //region Parcelable
    public Reply(Parcel in) {
        // Read order must match writeToParcel exactly; null numbers were written as 0, so a null
        // replyID, audioID, rating or pointsDelta reads back as 0.
        replyID = in.readInt();
        audioID = in.readInt();
        audioURL = in.readString();
        textMsg = in.readString();
        creation = (Date) in.readSerializable();

        try {
            // A null status was written as "", which valueOf rejects, so the catch restores null.
            status = ReplyStatus.valueOf(in.readString());
        } catch (Exception e) {
            status = null;
        }
        // A null received was written as 0 and comes back as false.
        received = in.readInt() != 0;
        rating = in.readInt();
        pointsDelta = in.readInt();

        // The class loader lets the nested User and Request parcels be rebuilt.
        author = in.readParcelable(getClass().getClassLoader());
        request = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((null == replyID) ? 0 : replyID);
        dest.writeInt((null == audioID) ? 0 : audioID);
        dest.writeString(audioURL);
        dest.writeString(textMsg);
        dest.writeSerializable(creation);

        dest.writeString(status == null ? "" : status.name());
        dest.writeInt((null != received && received) ? 1 : 0);
        dest.writeInt((null == rating) ? 0 : rating);
        dest.writeInt((null == pointsDelta) ? 0 : pointsDelta);

        dest.writeParcelable(author, 0);
        dest.writeParcelable(request, 0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Reply>() {
        @Override
        public Reply createFromParcel(Parcel in) {
            return new Reply(in);
        }

        @Override
        public Reply[] newArray(int size) {
            return new Reply[size];
        }
    };
    //endregion

    public Reply() { }

    //region Methods
    @Override
    public boolean equals(Object object) {
        // Equality and hashing use only replyID; replies with null ids match only themselves.
        return this == object || object instanceof Reply && replyID != null && replyID.equals(((Reply)object).replyID);
    }

    @Override
    public int hashCode() {
        return replyID == null ? 0 : replyID.hashCode();
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static void fetch(final Integer replyID, final FetchCallback callback) {
        apiClient.GET("/replies/" + replyID, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                Reply reply = null;
                try {
                    // Parsing uses the client's own Gson instance rather than a plain one; a parse
                    // error goes to the callback's onFailure and stops before onSuccess.
                    reply = apiClient.gson.fromJson(responseObject, Reply.class);
                    Log.i(TAG, "fetched reply #" + reply.replyID);
                } catch (Exception e) {
                    Log.e(TAG, "Error while parsing the response from the server for /replies/" + replyID + ": " + e.getMessage());
                    e.printStackTrace();
                    if (callback != null) callback.onFailure(e);
                    return;
                }

                if (callback != null)  callback.onSuccess(reply);
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                // A request failure is only logged here; the fetch callback receives no call in
                // this case.
                super.onFailure(error, exception);
                Log.e(TAG, "error fetching reply #" + replyID);
            }
        });
    }

    /**
     * Set the reply's rating (number of stars)
     * @param callback handlers for success and failure
     */
    public void setStarRating(final Integer rating, final Callback callback) {
        // Skips the request when the rating is unchanged: a reply at 4 stars asked for 4 again
        // reports success at once. Because this is Integer.equals, asking for 4 when the current
        // rating is null still sends.
        if (rating.equals(this.rating)) {
            Log.i(TAG, "No need to update the rating on the server.");
            if (null != callback) callback.onSuccess();
            return;
        }

        Log.i(TAG, String.format(Locale.getDefault(), "Setting rating to %d for reply %s", rating, replyID));

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("rating", rating.toString());
        final RequestBody requestBody = formBuilder.build();

        apiClient.POST("/replies/" + replyID + "/rating", requestBody, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                // The local rating changes only after the server accepts it, so a failed post
                // leaves the old value.
                Reply.this.rating = rating;
                if (null != callback) callback.onSuccess();

            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                // Here the APIError overload of onFailure is used, not the exception one.
                if (null != callback) callback.onFailure(error);
            }
        });
    }

    public void reportAbuse(final String message, final Callback callback) {
        Log.i(TAG, "Reporting abuse for " + " reply " + replyID + "\nMessage: " + message);

        FormBody.Builder formBuilder = new FormBody.Builder();
        // The report text travels in the msg form field.
        formBuilder.add("msg", message);
        final RequestBody requestBody = formBuilder.build();

        apiClient.POST("/replies/" + replyID + "/reportAbuse", requestBody, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                if (null != callback) callback.onSuccess();
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) callback.onFailure(error);
            }
        });
    }

    public void markAsReceived() {
        // A reply already marked as received sends nothing; the flag flips to true only after the
        // server confirms.
        if (received) {
            Log.i(TAG, "Reply " + replyID + " already marked as received");
            return;
        }

        apiClient.POST("/replies/" + replyID + "/received", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                Reply.this.received = true;
                Log.i(TAG, "Reply " + Reply.this.replyID + " successfully marked as received");
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                // Failure is silent beyond the base handling, and received stays false, so a later
                // call retries.
                super.onFailure(error, exception);
            }
        });
    }

    public void delete(final Callback callback) {
        Log.i(TAG, "Deleting reply " + replyID);

        apiClient.DELETE("/replies/" + replyID, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                // The new status from the reply is parsed only for logging; this object's status
                // field keeps its old value.
                ReplyStatus newReplyStatus = apiClient.gson.fromJson(responseObject.get("status"), ReplyStatus.class);
                Log.i(TAG, "Reply " + Reply.this.replyID + " successfully deleted. New status: " + newReplyStatus.toString());

                if (null != callback) callback.onSuccess();
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                // Failure forwards just the exception; the APIError is dropped.
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });

    }
    // endregion
}
