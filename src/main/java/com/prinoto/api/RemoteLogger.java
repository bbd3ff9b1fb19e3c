/*
 * Sends error and log messages to the API as fire-and-forget form posts on the shared APIClient,
 * each tagged with the version field. A failed send is only logged locally, and nothing is
 * reported back to the caller.
 */
package com.prinoto.api;

import android.util.Log;

import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class RemoteLogger {
    private static final String TAG = "BS_RemoteLogger";

    public static void error(String msg) {
        APIClient apiClient = APIClient.getInstance();

        // The version value is a fixed 36, sent with every message.
        RequestBody requestBody = new FormBody.Builder()
                .add("version", String.valueOf(36))
                .add("message", msg)
                .build();

        apiClient.POST("/app/Android/error", requestBody, new APIClientCallback() {
            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                Log.e(TAG, "Error while logging the error on the PrinoTo's server");
            }
        });
    }

    public static void error(Exception exception, String msg) {
        // Folds the exception class and its whole stack trace array into one text line, for
        // example "save failed - Exception: class java.io.IOException Trace:[...]", then posts it
        // as an error.
        String errorMsg = msg + " - Exception: "+ exception.getClass() +" Trace:"+Arrays.toString(exception.getStackTrace());
        error(errorMsg);
    }

    public static void log(String msg) {
        APIClient apiClient = APIClient.getInstance();

        RequestBody requestBody = new FormBody.Builder()
                .add("version", String.valueOf(36))
                .add("message", msg)
                .build();

        apiClient.POST("/app/Android/log", requestBody, new APIClientCallback() {
            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                Log.e(TAG, "Error while sending log message on the PrinoTo's server");
            }
        });
    }
}
