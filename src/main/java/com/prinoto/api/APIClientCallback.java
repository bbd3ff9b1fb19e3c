package com.prinoto.api;

import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * Runs on OkHttp's background thread. A 2xx answer reaches onSuccess (an empty body as an empty
 * object); any other answer, or no answer at all, reaches onFailure.
 */
public class APIClientCallback {

    protected void onSuccess(JsonObject responseObject, Response response) {}

    /**
     * error is null when no answer came; exception is never null.
     */
    protected void onFailure(APIError error, Exception exception) {}
}
