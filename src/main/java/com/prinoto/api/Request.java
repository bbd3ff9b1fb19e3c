/*
 * Models a request exchanged with the server, carrying images, audio or text, a status, author,
 * recipient and replies, and wraps the HTTP calls that act on it. Instances come from server JSON
 * through the Gson held by the shared apiClient. They also travel between Android components as
 * Parcelables, so writeToParcel and the Parcel constructor must keep the same field order. The
 * static fetch and create build new instances from responses, while instance methods post actions
 * with requestID in the path and report through callback objects. markAsSolved and unMarkAsSolved
 * also update this object's status in place.
 */
package com.prinoto.api;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class Request implements Parcelable {
    private static final String TAG = "BS_Request";
    /**
     * Static, so every Request and both static methods send their calls through this one client
     * and use its gson for parsing.
     */
    private static final APIClient apiClient = APIClient.getInstance();

    public List<Reply> replies;
    public Integer replyingCount;
    /**
     * Maps the JSON key "id" onto requestID when Gson parses server responses; the other fields
     * keep their own names as JSON keys.
     */
    @SerializedName("id")
    public Integer requestID;
    public Integer imageID;
    public String imageURL;
    public String imageThumbnailURL;
    public List<Integer> additionalImagesIDs;
    public List<String> additionalImagesURLs;
    public Integer audioID;
    public String audioURL;
    public String textMsg;
    public Date creation;
    /**
     * Null when the parceled status string could not be turned back into a constant, including
     * after a round trip that started with a null status.
     */
    public RequestStatus status;
    public User author;
    public User recipient;
    public RequestReplyFormatRequirement replyFormatRequirements;
    public Integer repliesCount;

    public Request() {

    }

    // this needs to be public to make the CREATOR functional
    public Request(Parcel in) {
        // The lists are created first because readList appends into an existing list rather than
        // returning a new one.
        this.additionalImagesIDs = new ArrayList<Integer>();
        this.additionalImagesURLs = new ArrayList<String>();
        this.replies = new ArrayList<Reply>();

        // Reads must follow exactly the order used by writeToParcel. Integers written as 0 for
        // null come back as 0, not null, so a parceled request with no id ends up with requestID
        // 0.
        this.requestID = in.readInt();
        this.imageID = in.readInt();
        this.imageURL = in.readString();
        this.imageThumbnailURL = in.readString();
        this.audioID = in.readInt();
        this.audioURL = in.readString();
        this.textMsg = in.readString();
        in.readList(this.additionalImagesIDs, Integer.class.getClassLoader());
        in.readList(this.additionalImagesURLs, String.class.getClassLoader());
        this.creation = (Date) in.readSerializable();
        try {
            // writeToParcel stores "" for a null status, and valueOf("") throws. The catch turns
            // that, and any unknown name, back into null.
            this.status = RequestStatus.valueOf(in.readString());
        } catch (Exception e) {
            this.status = null;
        }
        // The nested Users are read with this class's class loader, which must be able to load the
        // User type.
        this.author = in.readParcelable(this.getClass().getClassLoader());
        this.recipient = in.readParcelable(this.getClass().getClassLoader());
        this.replyingCount = in.readInt();

        this.repliesCount = in.readInt();
        // Replies are read with this class's loader into the list created above. After a round
        // trip the list is empty rather than null even if it was null before.
        in.readList(this.replies, this.getClass().getClassLoader());

        try {
            // As with status, an empty string written for a null requirement makes valueOf throw,
            // and the catch leaves the field null.
            this.replyFormatRequirements = RequestReplyFormatRequirement.valueOf(in.readString());
        } catch (Exception e) {
            this.replyFormatRequirements = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each write here pairs with a read in the Parcel constructor in the same position. Inserting
     * or reordering one side without the other shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // this needs to be in the same order of read method

        dest.writeInt(this.requestID == null ? 0 : this.requestID);
        dest.writeInt(this.imageID == null ? 0 : this.imageID);
        dest.writeString(this.imageURL);
        dest.writeString(this.imageThumbnailURL);
        dest.writeInt(this.audioID == null ? 0 : this.audioID);
        dest.writeString(this.audioURL);
        dest.writeString(this.textMsg);
        dest.writeList(this.additionalImagesIDs);
        dest.writeList(this.additionalImagesURLs);
        dest.writeSerializable(this.creation);
        // The enum's name() is written so that valueOf can restore it. The empty string stands for
        // null and is rejected on read.
        dest.writeString(this.status == null ? "" : this.status.name());
        dest.writeParcelable(this.author, 0);
        dest.writeParcelable(this.recipient, 0);
        dest.writeInt(this.replyingCount == null ? 0 : this.replyingCount);
        dest.writeInt(this.repliesCount == null ? 0 : this.repliesCount);
        dest.writeList(this.replies);
        dest.writeString(this.replyFormatRequirements == null ? "" : this.replyFormatRequirements.name());
    }

    /**
     * Android looks up this static field by name to rebuild Request objects from a Parcel. It
     * delegates to the public Parcel constructor.
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    /**
     * Equality depends only on requestID. A request whose id is null is equal only to itself,
     * because the identity check runs before the null check.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Request) || this.requestID == null) return false;
        Request r = (Request) o;
        return this.requestID.equals(r.requestID);
    }

    @Override
    public int hashCode() {
        // Matches equals: two requests with the same id hash the same, and a null id hashes to 0.
        return this.requestID == null ? 0 : this.requestID.hashCode();
    }

    /**
     * Serializes every field, including nested users and replies, to JSON with a fresh Gson, which
     * is mainly useful for logging.
     */
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Builds a fresh list with the main image first, followed by the additional ones. For imageID
     * 5 and additionalImagesIDs [7, 9] it returns [5, 7, 9]. A null imageID still takes the first
     * slot as a null element, and changes to the returned list never touch the fields.
     */
    public List<Integer> getImagesIDs() {
        List<Integer> imagesIDs;
        imagesIDs = new ArrayList<Integer>(Arrays.asList(this.imageID));
        if (this.additionalImagesIDs != null) {
            imagesIDs.addAll(this.additionalImagesIDs);
        }
        return imagesIDs;
    }

    /**
     * Same ordering as getImagesIDs: the main image URL first, then the additional URLs. Index i
     * of both lists therefore refers to the same image when the two additional lists line up.
     */
    public List<String> getImagesURLs() {
        List<String> imagesURLs;
        imagesURLs = new ArrayList<String>(Arrays.asList(this.imageURL));
        if (this.additionalImagesURLs != null) {
            imagesURLs.addAll(this.additionalImagesURLs);
        }
        return imagesURLs;
    }

    /**
     * Builds the thumbnail address from imageID alone instead of using imageThumbnailURL. A null
     * imageID puts the text "null" into the path.
     */
    public String getLegacyImageThumbnailURL() {
        return "https://api.sample.example/api/v1/uploads/" + this.imageID + "/thumbnail";
    }


    /**
     * Issues a GET for one request. A parse failure reports the parse exception, and a transport
     * or server failure reports the client's exception. Both paths go through the same callback.
     */
    public static void fetch(final Integer requestID, final FetchCallback callback) {
        apiClient.GET("/requests/" + requestID, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                Request request = null;
                try {
                    // Parsing happens inside the try because a malformed body or a null result
                    // makes the log line throw, and the catch then reports that as a failure.
                    request = apiClient.gson.fromJson(responseObject, Request.class);
                    Log.i(TAG, "fetched request #" + request.requestID);
                } catch (Exception e) {
                    Log.e(TAG, "Error while parsing the response from the server for /requests/" + requestID + ": " + e.getMessage());
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onSuccess(request);
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                Log.e(TAG, "error fetching request #" + requestID);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    // method to post a new request
    public static void create(
            List<Integer> images, // list of images identifiers
            Integer audioID,      // audio identifier
            String text,          // text question
            Integer timeTaken,    // request creation time
            User recipient,       // receiver of the request
            final CreateCallback createCallback) {

        if (audioID == null && text == null) {
            Log.e(TAG, "audioID or text MUST be non-null");
            createCallback.onFailure(new Exception("audioID or text MUST be non-null"));
            return;
        }

        // generate string for debugging
        String questionFormat = (audioID == null) ? "textual" : "audio";
        // The log treats timeTaken as milliseconds: 2500 prints 2.500000 seconds. images must be
        // non-null here because size() is called. The form then carries the ids as a bracketed
        // comma list, so [12, 34] becomes "[12,34]".
        Log.i(TAG, String.format("Posting request with %d image(s). Question format: %s. Time taken %f seconds", images.size(), questionFormat, (float) timeTaken / 1000));

        // create a form body for the request
        FormBody.Builder builder = new FormBody.Builder();

        // add imageIDs
        builder.add("imageIDs", "[" + TextUtils.join(",", images) + "]");

        //add audio or text question
        if (audioID != null && audioID != 0) {
            // An audio id wins over text when both are given, and an id of 0 counts as no audio.
            // Otherwise the text is used if non-empty, and a call with neither fails before any
            // network call.
            builder.add("audioID", audioID.toString());
        } else if (text.length() > 0) {
            builder.add("textMsg", text);
        } else {
            if (createCallback != null) {
                createCallback.onFailure(new Exception("no audio or textual question has been specified"));
            }
            return;
        }

        // timeTaken is sent as its plain integer string.
        builder.add("timeTaken", timeTaken.toString());

        if (recipient != null) {
            // The recipient is optional; without it the form carries no recipient field.
            builder.add("recipient", recipient.userID.toString());
        }

        // The posted request is rebuilt from the server's JSON reply, so the instance handed to
        // the callback carries the server-assigned id and status.
        apiClient.POST("/requests", builder.build(), new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                // convert the response to a Request object
                Request request = null;
                try {
                    request = apiClient.gson.fromJson(responseObject, Request.class);
                    Log.i(TAG, "Created request #" + request.requestID);
                } catch (Exception e) {
                    Log.e(TAG, "Error while parsing the response from the server for /requests/forMe: " + e.getMessage());
                    e.printStackTrace();
                    if (createCallback != null) {
                        createCallback.onFailure(e);
                    }
                    return;
                }
                // return the request
                if (createCallback != null) {
                    createCallback.onSuccess(request);
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (createCallback != null) {
                    // Unlike fetch, create passes the APIError rather than the exception to the
                    // callback.
                    createCallback.onFailure(error);
                }
            }
        });
    }

    // method to post a reply
    public void reply(Integer audioID,       // audio file identifier
                      String text,           // text reply
                      Integer timeTaken, // reply creation time
                      final ReplyCreationCallback callback) {

        // Replies go to the endpoint of this request, so requestID must already be set, for
        // example by fetch or create.
        Log.i(TAG, "Posting reply for request #" + requestID + " Audio:" + audioID + ", text:" + text);

        // create a form body for the reply
        FormBody.Builder builder = new FormBody.Builder();

        //add audio or text to reply
        if (audioID != null && audioID != 0) {
            // Same choice as in create: a non-zero audio id takes priority, then non-empty text,
            // otherwise the reply fails locally without any request.
            builder.add("audioID", audioID.toString());
        } else if (text.length() > 0) {
            builder.add("textMsg", text);
        } else {
            if (callback != null) {
                Log.e(TAG, "The reply has no audio and no text");
                callback.onFailure(new Exception("The reply has no audio and no text"));
            }
            return;
        }

        builder.add("timeTaken", timeTaken.toString());

        // The reply body is parsed as a Reply, not a Request. This object's replies list is not
        // updated here.
        apiClient.POST("/requests/" + this.requestID + "/reply", builder.build(), new APIClientCallback() {

            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                // convert the response to a Reply object
                Reply reply = null;
                try {
                    reply = apiClient.gson.fromJson(responseObject, Reply.class);
                    Log.i(TAG, "Created reply #" + reply.replyID);
                } catch (Exception e) {
                    Log.e(TAG, "Error while parsing the response from the server for /requests/" + Request.this.requestID + "/reply: " + e.getMessage());
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (callback != null) {
                    // return the reply
                    callback.onSuccess(reply);
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });

    }

    /**
     * Posts to the solved endpoint and then reads "status" from the response.
     */
    public void markAsSolved(final SolvedCallback callback) {
        apiClient.POST("/requests/" + this.requestID + "/solved", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                // Overwrites this object's status before the callback runs, so any holder of this
                // same instance sees the new status.
                Request.this.status = new Gson().fromJson(responseObject.get("status"), RequestStatus.class);
                // return the new status
                if (callback != null) {
                    callback.onSuccess(Request.this.status);
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Reverses markAsSolved with a DELETE on the same path. It updates the local status the same
     * way but reports the APIError on failure.
     */
    public void unMarkAsSolved(final SolvedCallback callback) {
        apiClient.DELETE("/requests/" + this.requestID + "/solved", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                Request.this.status = new Gson().fromJson(responseObject.get("status"), RequestStatus.class);
                if (callback != null) {
                    callback.onSuccess(Request.this.status);
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * The message is sent as the "msg" form field. The callback receives no data on success.
     */
    public void reportAbuse(String message, final Callback callback) {
        Log.i(TAG, "Reporting abuse for  request " + this.requestID + "\nMessage: " + message);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("msg", message);
        apiClient.POST("/requests/" + this.requestID + "/reportAbuse", builder.build(), new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * A POST with no body. Success only signals completion, and nothing local changes.
     */
    public void beginReplying(final Callback callback) {
        apiClient.POST("/requests/" + this.requestID + "/beginReplying", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Posts to the cantreply endpoint and leaves this object's state unchanged.
     */
    public void skip(final Callback callback) {
        Log.i(TAG, "Skipping request " + this.requestID);
        apiClient.POST("/requests/" + this.requestID + "/cantreply", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }


    /**
     * Returns true at the first reply whose received flag is false. A null or empty list gives
     * false.
     */
    public Boolean hasUnreadReplies() {
        if (this.replies != null && this.replies.size() > 0) {
            for (Reply r : this.replies) {
                if (!r.received) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The response's status is parsed only for logging. This object's status field is left
     * untouched after deletion.
     */
    public void delete(final Callback callback) {
        Log.i(TAG, "Deleting request " + this.requestID);
        apiClient.DELETE("/requests/" + this.requestID, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                // Parsing is not guarded here, so a response without "status" fails in this
                // handler rather than through the callback.
                RequestStatus newStatus = apiClient.gson.fromJson(responseObject.get("status"), RequestStatus.class);
                Log.i(TAG, "Request " + Request.this.requestID + " successfully deleted. New status: " + newStatus.toString());
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    // method to rate originator politeness
    public void ratePoliteness(
            Integer politeness,
            final Callback callback) {
        // The score is sent as the "rating" form field in its decimal string form.
        Log.i(TAG, "Rating politeness for request " + this.requestID + ". Politeness: " + politeness);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("rating", politeness.toString());
        apiClient.POST("/requests/" + this.requestID + "/rate", builder.build(), new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Downloads imageURL on OkHttp's background thread, writes it under Pictures/PrinoTo and
     * registers it with MediaStore. The callback runs on that background thread, not the caller's.
     */
    public void saveImageToAlbumWithDescription(final Context context, final String description, final Callback callback) {
        // url of the image
        OkHttpClient client = new OkHttpClient();
        // A new OkHttpClient is created for each save instead of using the API client, so this
        // download carries none of that client's settings.
        okhttp3.Request request = new okhttp3.Request.Builder().url(this.imageURL).build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is closed before reporting, and the message includes the status code,
                // for example "HTTP 404".
                if (!response.isSuccessful()) {
                    response.close();
                    if (callback != null) {
                        callback.onFailure(new Exception("Error while downloading the image: HTTP " + response.code()));
                    }
                    return;
                }

                InputStream in = response.body().byteStream();
                // Files go into a PrinoTo folder under the public Pictures directory. mkdirs
                // simply returns false when it already exists.
                File path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES + "/PrinoTo");
                // Make sure the path directory exists.
                path.mkdirs();

                // save the file in local storage
                final File imageFile = new File(path, "PrinoTo" + Request.this.requestID + "-" + UUID.randomUUID().toString() + ".png");
                try {
                    // The name combines requestID and a random UUID, so saving the same request
                    // twice creates two files rather than overwriting one.
                    OutputStream out = new FileOutputStream(imageFile);

                    int len = 0;
                    byte[] buf = new byte[1024];
                    // The body is copied in 1024-byte chunks until read signals end of stream.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(new Exception("Error while saving the image to the gallery"));
                    }
                    return;
                }

                // add a new file in Android Media gallery
                // so to make it available in Android Gallery
                final ContentValues values = new ContentValues();
                // The description serves as both title and description of the gallery entry, and
                // both date columns get the same current time.
                values.put(MediaStore.Images.Media.TITLE, description);
                values.put(MediaStore.Images.Media.DESCRIPTION, description);
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.BUCKET_ID, "com.prinoto.specular.savedrequests");
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "PrinoTo");
                values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
                // The insert registers the file's path in the media store, and the returned Uri is
                // only logged.
                final Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Log.i(TAG, "Saved new image with URI: " + uri);
                // Success is reported before the media scan below has finished.
                if (callback != null) {
                    callback.onSuccess();
                }
                // The scan runs asynchronously, and its completion only logs the path and Uri.
                MediaScannerConnection.scanFile(context,
                        new String[]{imageFile.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i(TAG, "Scanned " + path + ":");
                                Log.i(TAG, "-> uri=" + uri);
                            }
                        });
            }
        });
    }


    /**
     * Each typed onSuccess defaults to calling the parameterless onSuccess of Callback. A subclass
     * that overrides only the typed version therefore receives the value, while one that overrides
     * only the base version is still notified.
     */
    public static class FetchCallback extends Callback {
        public void onSuccess(Request request) {
            super.onSuccess();
        }
    }

    /**
     * Receives the request rebuilt from the server's reply to create.
     */
    public static class CreateCallback extends Callback {
        public void onSuccess(Request createdRequest) {
            super.onSuccess();
        }
    }

    /**
     * Receives the Reply parsed from the reply endpoint's response.
     */
    public static class ReplyCreationCallback extends Callback {
        public void onSuccess(Reply createdReply) {
            super.onSuccess();
        }
    }

    /**
     * Receives the status that markAsSolved or unMarkAsSolved has just stored on the request.
     */
    public static class SolvedCallback extends Callback {
        public void onSuccess(RequestStatus newStatus) {
            super.onSuccess();
        }
    }
}
