/*
 * A User holds one account's profile, read from JSON by Gson through its field and SerializedName
 * names, and passed between Android components as a Parcelable. Its request methods go through the
 * shared APIClient singleton and answer through Callback subclasses, passing each failure on to
 * the caller. The methods that change profile fields (picture upload, picture delete and details
 * update) write to this object only inside their success handler, so local state changes only
 * after the server accepts. fetchMe instead hands back a separate, freshly parsed User. The list
 * and polling methods return parsed Reply and Request objects without storing them.
 */
package com.prinoto.api;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Equality and hashing rest on userID alone, so two instances with the same id compare equal even
 * when their other fields differ.
 */
public class User implements Parcelable {

    private static final String TAG = "BS_User";

    private static final APIClient apiClient = APIClient.getInstance();

    /**
     * Sole key for equals and hashCode. A null id is parceled as 0 and comes back as 0, not null.
     */
    @SerializedName("id")               public Integer userID;

    @SerializedName("firstname")        public String firstName;

    @SerializedName("lastname")         public String lastName;

    /**
     * Checked by getReplies and getRequests, which log an error when it does not match but still
     * send the request.
     */
    public UserType type;

    public Lang lang;

    public String email;

    public UserGender gender;

    public Date creation;

    public Integer profilePictureMediaID;

    public String profilePictureURL;

    public String bio;

    public UserStatus status;

    public String timezone;

    public Integer requestsCount;

    public Integer unreadReplies;

    public Integer repliesCount;

    public Boolean blockedByMe;

    public Integer points;

    public Company BSBCompany;

    public UserSettings settings;

    public User() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other, or every later field is misread. Integer fields written as 0 for null
     * come back as 0.
     */
    public User(Parcel in) {
        this.userID = in.readInt();
        this.firstName = in.readString();
        this.lastName = in.readString();
        try {
            // A null type was written as the empty string, and valueOf("") throws, so the catch
            // turns it back into null; the same holds for gender and status below.
            this.type = UserType.valueOf(in.readString());
        } catch (Exception exception) {
            this.type = null;
        }
        this.lang = in.readParcelable(getClass().getClassLoader());
        this.email = in.readString();
        try {
            this.gender = UserGender.valueOf(in.readString());
        } catch (Exception exception) {
            this.gender = null;
        }
        this.creation = (Date) in.readSerializable();
        this.profilePictureMediaID = in.readInt();
        this.profilePictureURL = in.readString();
        this.bio = in.readString();
        try {
            this.status = UserStatus.valueOf(in.readString());
        } catch (Exception exception) {
            this.status = null;
        }
        this.timezone = in.readString();
        this.requestsCount = in.readInt();
        this.unreadReplies = in.readInt();
        this.repliesCount = in.readInt();
        // Stored as 1 or 0, so a null blockedByMe comes back as false.
        this.blockedByMe = in.readInt() != 0;
        this.points = in.readInt();
        this.BSBCompany = in.readParcelable(getClass().getClassLoader());
        // The last int written tells whether settings was non-null; its contents are not carried,
        // so the receiver gets a fresh empty UserSettings or null.
        this.settings = in.readInt() != 0 ? new UserSettings() : null;
    }

    /**
     * Lets Parcel.readParcelable and Intent extras rebuild a User through the Parcel constructor;
     * newArray supports typed array reads.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout. Nullable Integers are flattened to 0 and
        // nullable enums to their constant name or the empty string, so the constructor can
        // recover null for enums but not for numbers.
        dest.writeInt(this.userID == null ? 0 : this.userID);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.type == null ? "" : this.type.name());
        dest.writeParcelable(this.lang, 0);
        dest.writeString(this.email);
        dest.writeString(this.gender == null ? "" : this.gender.name());
        dest.writeSerializable(this.creation);
        dest.writeInt(this.profilePictureMediaID == null ? 0 : this.profilePictureMediaID);
        dest.writeString(this.profilePictureURL);
        dest.writeString(this.bio);
        dest.writeString(this.status == null ? "" : this.status.name());
        dest.writeString(this.timezone);
        dest.writeInt(this.requestsCount == null ? 0 : this.requestsCount);
        dest.writeInt(this.unreadReplies == null ? 0 : this.unreadReplies);
        dest.writeInt(this.repliesCount == null ? 0 : this.repliesCount);
        // Null and false both write 0; only true writes 1.
        dest.writeInt(this.blockedByMe == null ? 0 : this.blockedByMe ? 1 : 0);
        dest.writeInt(this.points == null ? 0 : this.points);
        dest.writeParcelable(this.BSBCompany, 0);
        dest.writeInt(this.settings == null ? 0 : 1);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // A receiver without an id equals nothing but itself, not even another User without an id.
        if (!(object instanceof User) || this.userID == null) return false;
        User other = (User) object;
        return this.userID.equals(other.userID);
    }

    @Override
    public int hashCode() {
        // Matches equals: users with the same id hash alike, and every User without an id hashes
        // to 0.
        return this.userID == null ? 0 : this.userID.hashCode();
    }

    @Override
    public String toString() {
        // Serializes the fields with a default Gson, so the keys follow SerializedName, for
        // example "id" and "firstname" rather than userID and firstName.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Asks the server for the signed-in account and passes a newly parsed User to the callback,
     * leaving this instance unchanged. On failure the callback gets the APIError rather than the
     * exception.
     */
    public void fetchMe(final FetchMeCallback callback) {
        apiClient.GET("/me", new APIClientCallback() {

            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                Gson gson = new Gson();
                // Parsed with a new default Gson, not the apiClient.gson that the list endpoints
                // below use.
                final User me = gson.fromJson(responseObject, User.class);

                if(callback != null)
                    callback.onSuccess(me);
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if(callback != null)
                    callback.onFailure(error);
            }
        });
    }


    /**
     * False when type is null as well as for the other type; the autoboxed result is never null.
     */
    public Boolean isTypeSighted() {
        return type == UserType.SIGHTED;
    }

    public Boolean isTypeVisuallyImpaired() {
        return type == UserType.VISUALLY_IMPAIRED;
    }

    public void acceptLatestLegal() {

    }

    /**
     * Skips the request when IID equals the last token the server accepted, which is cached in the
     * shared preferences under SentInstanceID, and reports success at once. For example, two calls
     * with token A send one POST; a later call with B sends again and replaces the cache.
     */
    public void setPushToken(final String IID, final Callback callback) {

        final PrinoTo prinoto = PrinoTo.getInstance();
        final String sentIID = prinoto.sharedPreferences.getString("SentInstanceID", null);
        if (sentIID != null && sentIID.equals(IID)) {
            Log.i(TAG, "IID already sent to the server");
            if (callback != null)
                callback.onSuccess();
        } else {

            Log.i(TAG, "Sending IID to the server: " + IID);
            RequestBody formBody = new FormBody.Builder()
                    .add("token", IID)
                    .add("type", "Android")
                    .build();

            apiClient.POST("/me/pushToken", formBody, new APIClientCallback() {
                @Override
                protected void onSuccess(JsonObject responseObject, Response response) {
                    super.onSuccess(responseObject, response);
                    Log.i(TAG, "IID successfully sent to the server");

                    // The cache is written only after the server accepts the token, so a failed
                    // POST keeps the old value and the next call retries.
                    SharedPreferences.Editor editor = prinoto.sharedPreferences.edit();
                    editor.putString("SentInstanceID", IID);
                    editor.apply();

                    if (callback != null)
                        callback.onSuccess();
                }

                @Override
                protected void onFailure(APIError error, Exception exception) {
                    super.onFailure(error, exception);
                    Log.e(TAG, "Error while sending the IID token to the server: " + exception.getMessage());
                    if (callback != null)
                        callback.onFailure(exception);
                }
            });

        }

    }


    /**
     * Always sends the DELETE; it neither reads nor clears the SentInstanceID entry that
     * setPushToken consults.
     */
    public void deletePushToken(final String IID, final Callback callback) {

        Log.i(TAG, "Deleting IID from the server: " + IID);
        RequestBody formBody = new FormBody.Builder()
                .add("token", IID)
                .add("type", "Android")
                .build();

        apiClient.DELETE("/me/pushToken", formBody, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                Log.i(TAG, "IID successfully deleted from the server");
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                Log.e(TAG, "Error while deleting the IID token from the server: " + exception.getMessage());
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }


    /**
     * mediaType must parse as a content type. The part is always named PrinoToUserProfile.jpg,
     * whatever the type.
     */
    public void uploadProfilePicture(byte[] picture, String mediaType, final Callback callback) {
        Log.i(TAG, "Uploading a new profile picture");
        // A multipart form with a single file part, image_bin, whose content type comes from
        // mediaType.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image_bin", "PrinoToUserProfile.jpg",
                        RequestBody.create(MediaType.parse(mediaType), picture))
                .build();

        APIClientCallback apiClientCallback = new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                try {
                    // Both keys must be present and of the right type: a missing key makes get
                    // return null and the next call throw, which the catch turns into onFailure.
                    // If only the URL is bad, the media id has already been replaced.
                    profilePictureMediaID = responseObject.get("profilePictureMediaID").getAsInt();
                    profilePictureURL = responseObject.get("profilePictureURL").getAsString();
                    Log.i(TAG, "The new profile picture media id: " + profilePictureMediaID);
                    if (callback != null)
                        callback.onSuccess();
                } catch (Exception exception) {
                    if (callback != null)
                        callback.onFailure(exception);
                } finally {
                    // Runs after the caller's callback on every path, including a parse failure;
                    // the other handlers here call super before the caller's callback.
                    super.onSuccess(responseObject, response);
                }

            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null)
                    callback.onFailure(exception);
            }
        };

        apiClient.POST("/me/profilePicture", requestBody, apiClientCallback);
    }


    public void deleteProfilePicture(final Callback callback) {

        Log.i(TAG, "Deleting the profile picture");
        apiClient.DELETE("/me/profilePicture", new APIClientCallback() {
            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                Log.e(TAG, "Error while deleting the profile picture");
                if (callback != null)
                    callback.onFailure(exception);
            }

            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                Log.i(TAG, "Removed the profile picture media ID and URL from local object");
                // Local picture fields are cleared only after the server confirms, and before the
                // callback runs, so the callback sees the cleared state.
                profilePictureMediaID = null;
                profilePictureURL = null;
                super.onSuccess(responseObject, response);
                if (callback != null)
                    callback.onSuccess();
            }
        });

    }


    /**
     * Sends only the non-null arguments, so null means "leave that detail unchanged"; with all
     * three null, the PUT carries an empty form.
     */
    public void updateDetails(UserGender gender, String langCode, String bio, final Callback callback) {

        FormBody.Builder builder = new FormBody.Builder();

        // gender.name is the short code M or F, not the constant name.
        if (gender != null)
            builder.add("gender", gender.name);

        if (langCode != null)
            builder.add("lang", langCode);

        if (bio != null)
            builder.add("bio", bio);

        apiClient.PUT("/me/details", builder.build(), new APIClientCallback() {
            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null)
                    callback.onFailure(exception);
            }

            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                // Fields are copied into this User only on success, mirroring what was sent.
                if (gender != null)
                    User.this.gender = gender;
                if (langCode != null) {
                    // Replaces lang with a new Lang holding just the code, so any other Lang data
                    // on this User is dropped.
                    User.this.lang = new Lang();
                    User.this.lang.code = langCode;
                }
                if (bio != null)
                    User.this.bio = bio;
                if (callback != null)
                    callback.onSuccess();
            }
        });

    }



    /**
     * onSuccess(User) forwards to the no-argument onSuccess of Callback, so a subclass that
     * overrides only that one is still notified; override this overload to receive the parsed
     * User.
     */
    public static class FetchMeCallback extends Callback {

        public void onSuccess(User me) {
            super.onSuccess();
        }

    }


    public void getReplies(final GetRepliesCallback callback) {

        // Only a log entry: the request is sent whatever the type.
        if (!isTypeSighted())
            Log.e(TAG, "Cannot fetch replies for a NON-sighted user");

        apiClient.GET("/replies/byMe", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                List<Reply> replies = null;

                Type listType = new TypeToken<ArrayList<Reply>>(){}.getType();

                try {
                    // A missing replies key gives a null element, which Gson turns into a null
                    // list, so onSuccess may receive null; a malformed array goes to onFailure
                    // instead.
                    replies = apiClient.gson.fromJson(responseObject.get("replies"), listType);
                } catch (Exception exception) {
                    Log.e(TAG, "Error while parsing the response from the server for /replies/byMe: " + exception.getMessage());
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(exception);
                    }
                    return;
                }

                if (callback != null)
                    callback.onSuccess(replies);
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null)
                    callback.onFailure(exception);
            }
        });

    }

    public static class GetRepliesCallback extends Callback {
        public void onSuccess(List<Reply> replies) {
            super.onSuccess();
        }
    }


    public void getRequests(final GetRequestsCallback callback) {

        // As in getReplies, the check only logs; the request for this user's own requests goes out
        // anyway.
        if (!isTypeVisuallyImpaired())
            Log.e(TAG, "Cannot fetch replies for a NON-VIP user");

        apiClient.GET("/requests/byMe", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                List<Request> requests = null;
                Type listType = new TypeToken<ArrayList<Request>>(){}.getType();

                try {
                    // Parsed the same way as the replies list: a missing requests key gives a null
                    // list.
                    requests = apiClient.gson.fromJson(responseObject.get("requests"), listType);
                } catch (Exception exception) {
                    Log.e(TAG, "Error while parsing the response from the server for /requests/byMe: " + exception.getMessage());
                    exception.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(exception);
                    }
                    return;
                }

                if (callback != null)
                    callback.onSuccess(requests);
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null)
                    callback.onFailure(exception);
            }
        });

    }

    public static class GetRequestsCallback extends Callback {
        public void onSuccess(List<Request> requests) {
            super.onSuccess();
        }
    }


    /**
     * Polls once for a request addressed to this user. A 204 No Content answer means nothing is
     * waiting; it is reported as onSuccess(null) before any parsing of the empty body.
     */
    public void getRequestForMe(final GetRequestCallback callback) {

        Log.i(TAG, "Polling for a request");
        apiClient.GET("/requests/forMe", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {

                    if (callback != null)
                        callback.onSuccess(null);

                } else {

                    Request request = null;

                    try {
                        request = apiClient.gson.fromJson(responseObject, Request.class);
                        // If Gson returns null for the body, reading requestID throws here and the
                        // caller gets onFailure rather than a null request.
                        Log.i(TAG, "fetched request #" + request.requestID);
                    } catch (Exception exception) {
                        Log.e(TAG, "Error while parsing the response from the server for /requests/forMe: " + exception.getMessage());
                        exception.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(exception);
                        }
                        return;
                    }

                    if (callback != null)
                        callback.onSuccess(request);

                }

            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null)
                    callback.onFailure(exception);
            }
        });

    }

    /**
     * onSuccess(null) from getRequestForMe means no request is pending, not an error.
     */
    public static class GetRequestCallback extends Callback {
        public void onSuccess(Request request) {
            super.onSuccess();
        }
    }



    public void loadSettings() {}

    public void setSetting(String settingConst, String value) {}

    /**
     * The callback runs on the main thread, since its callers show alerts from it.
     */
    public void blockUser(final User user, final Callback callback) {
        Log.i(TAG, "Blocking user " + user.userID);
        // Created on the calling thread but bound to the main looper, so both results are posted
        // there whatever thread APIClient answers on. callback must be non-null, since neither
        // path checks it.
        final Handler handler = new Handler(Looper.getMainLooper());
        apiClient.POST("/users/" + user.userID + "/block", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            protected void onFailure(APIError error, final Exception exception) {
                super.onFailure(error, exception);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(exception);
                    }
                });
            }
        });
    }

    public void unBlockUser(User user) {}

}
