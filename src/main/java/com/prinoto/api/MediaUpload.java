/*
 * Uploads image or audio bytes to the API as multipart forms, deletes uploads by id, and reports
 * the server-assigned id through MediaUploadCallback. The byte-array and File overloads only wrap
 * their data in a RequestBody with the given media type. They hand it to the RequestBody overload,
 * which builds the form, posts it through the shared APIClient and reads the new id from the JSON
 * reply. Every failure path forwards just the exception to the caller's callback.
 */
package com.prinoto.api;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MediaUpload {
    private static final String TAG = "BS_MediaUpload";

    /**
     * Upload callback; onSuccess with the id chains to the base onSuccess, so onCompletion still
     * fires.
     */
    public static class MediaUploadCallback extends Callback {
        public void onSuccess(Integer mediaUploadID) { super.onSuccess(); };
    }

        /* =========== Image Upload ========== */

    public static void uploadImage(RequestBody imageRequestBody, MediaUploadCallback callback) {
        Log.i(TAG, "Uploading image");

        // The server expects the bytes in the "image_bin" form field, and the file name sent is
        // always "PrinoTo".
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image_bin", "PrinoTo", imageRequestBody)
                .build();

        APIClientCallback clientCallback = new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                // The id is read from the imageID key of the reply; a reply without that key makes
                // get return null, and this line throws before the callback is told.
                int mediaID = responseObject.get("imageID").getAsInt();
                Log.i(TAG, "Image uploaded with ID=" + mediaID);

                if (callback != null) {
                    callback.onSuccess(mediaID);
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    // The APIError is dropped; only the exception reaches the caller.
                    callback.onFailure(exception);
                }
            }
        };

        APIClient.getInstance().POST("/uploads/image", requestBody, clientCallback);
    }

    public static void uploadImage(byte[] picture, String mediaType, MediaUploadCallback callback) {
        // MediaType.parse returns null for a string it cannot parse, and the body is then built
        // without a content type.
        RequestBody imageRequestBody = RequestBody.create(MediaType.parse(mediaType), picture);
        uploadImage(imageRequestBody, callback);
    }

    public static void uploadImage(File picture, String mediaType, MediaUploadCallback callback) {
        // Same as the byte version, but the body streams from the file when the request is sent.
        RequestBody imageRequestBody = RequestBody.create(MediaType.parse(mediaType), picture);
        uploadImage(imageRequestBody, callback);
    }

    /* =========== Audio Upload ========== */

    public static void uploadAudio(RequestBody audioRequestBody, MediaUploadCallback callback) {
        Log.i(TAG, "Uploading audio");

        // Audio goes in the audio_bin field, with the same fixed file name as images.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("audio_bin", "PrinoTo", audioRequestBody)
                .build();

        APIClientCallback clientCallback = new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);

                // Audio replies carry the new id under audioID rather than imageID.
                int mediaID = responseObject.get("audioID").getAsInt();
                Log.i(TAG, "Audio uploaded with ID=" + mediaID);

                if (callback != null) {
                    callback.onSuccess(mediaID);
                }
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        };

        APIClient.getInstance().POST("/uploads/audio", requestBody, clientCallback);
    }

    public static void uploadAudio(byte[] audio, String mediaType, MediaUploadCallback callback) {
        RequestBody audioRequestBody = RequestBody.create(MediaType.parse(mediaType), audio);
        uploadAudio(audioRequestBody, callback);
    }

    public static void uploadAudio(File audio, String mediaType, MediaUploadCallback callback) {
        RequestBody audioRequestBody = RequestBody.create(MediaType.parse(mediaType), audio);
        uploadAudio(audioRequestBody, callback);
    }

    /* =========== Upload Deletion ========== */

    public static void deleteUpload(Integer mediaUploadID, Callback callback) {
        // A null id is concatenated as the text null, giving /uploads/null.
        Log.i(TAG, "Deleting media upload #" + mediaUploadID);

        APIClient.getInstance().DELETE("/uploads/" + mediaUploadID, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                if (callback != null) {
                    // Success carries no data; the body of the reply is not read.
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
}
