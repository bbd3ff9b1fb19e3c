/*
 * A lazily created singleton holds one OkHttpClient and one Gson. Every verb method funnels into
 * send, which prefixes the base URL, optionally adds the bearer token of the session in PrinoTo's
 * Auth, and enqueues the call. The OkHttp callback reads the body and parses it as a JSON object,
 * then routes to the caller's APIClientCallback. A 2xx answer goes to onSuccess. Transport errors,
 * unreadable bodies and non-2xx answers go to onFailure; for non-2xx answers the failure carries
 * an APIError built from the body's "error" and "message" fields.
 */
package com.prinoto.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The one client of the PrinoTo API. Paths are relative to the base URL, which the system property
 * "prinoto.api.baseURL" replaces (runs and tests point it at a server on this machine).
 */
public class APIClient {
    private static final String TAG = "BS_APIClient";

    private static APIClient instance;

    public final OkHttpClient client = new OkHttpClient();

    // Dates come as ISO 8601, which a default Gson parses.
    public final Gson gson = new Gson();

    /**
     * Synchronized so that first calls racing from several threads still create a single instance.
     */
    public static synchronized APIClient getInstance() {
        if (instance == null) {
            instance = new APIClient();
        }
        return instance;
    }

    /**
     * Adds the signed-in session's token, when there is one.
     */
    public static void addAuthenticationHeadersToRequestBuilder(Request.Builder requestBuilder) {
        // The token is read from preferences on every request, so a token that login stores or
        // logout clears applies to the next call. sharedPreferences is only assigned in
        // PrinoTo.setContext, so that must have run first.
        String token = PrinoTo.getInstance().auth.getSessionToken();
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer " + token);
        }
    }

    public void GET(String path, APIClientCallback callback) {
        // Plain GET defaults to sending the token; the three-argument form lets a caller skip the
        // header.
        GET(path, callback, true);
    }

    public void GET(String path, APIClientCallback callback, boolean authenticated) {
        send(new Request.Builder().get(), path, callback, authenticated);
    }

    public void POST(String path, RequestBody body, APIClientCallback callback) {
        send(new Request.Builder().post(body), path, callback, true);
    }

    public void POST(String path, APIClientCallback callback) {
        // OkHttp's post needs a non-null body, so an empty zero-byte body stands in for "no form".
        POST(path, RequestBody.create(null, new byte[0]), callback);
    }

    public void PUT(String path, RequestBody body, APIClientCallback callback) {
        send(new Request.Builder().put(body), path, callback, true);
    }

    public void DELETE(String path, APIClientCallback callback) {
        send(new Request.Builder().delete(), path, callback, true);
    }

    public void DELETE(String path, RequestBody body, APIClientCallback callback) {
        send(new Request.Builder().delete(body), path, callback, true);
    }

    private void send(Request.Builder requestBuilder, final String path, final APIClientCallback callback, boolean authenticated) {
        // The property is read per call, so changing it redirects later requests without a new
        // client. The path is appended as is, so it must start with "/".
        requestBuilder.url(System.getProperty("prinoto.api.baseURL", "https://api.sample.example/api/v1") + path);
        if (authenticated) {
            addAuthenticationHeadersToRequestBuilder(requestBuilder);
        }

        client.newCall(requestBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                Log.e(TAG, "No answer for " + path + ": " + exception.getMessage());
                // A null APIError is how callbacks tell "no answer came" apart from a server
                // error.
                callback.onFailure(null, exception);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    // A failure while reading the body is handled like a transport failure,
                    // through the same onFailure path.
                    body = response.body().string();
                } catch (IOException exception) {
                    onFailure(call, exception);
                    return;
                }
                JsonObject responseObject;
                try {
                    // An empty body becomes an empty object, so a 2xx with no content still
                    // reaches onSuccess. Any body that isn't a JSON object fails here with a null
                    // APIError, whatever its status.
                    responseObject = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
                } catch (Exception exception) {
                    Log.e(TAG, "Unreadable answer for " + path + ": " + body);
                    callback.onFailure(null, exception);
                    return;
                }

                if (response.isSuccessful()) {
                    callback.onSuccess(responseObject, response);
                } else {
                    APIErrorID errorID = APIErrorID.APIErrorUnknown;
                    try {
                        // A missing "error" makes get return null and the call throw; a name with
                        // no enum constant makes valueOf throw. Both fall back to APIErrorUnknown,
                        // so {"message":"x"} with a 500 becomes APIErrorUnknown with "x".
                        errorID = APIErrorID.valueOf(responseObject.get("error").getAsString());
                    } catch (Exception exception) {
                        Log.e(TAG, "Unknown error for " + path + ": " + body);
                    }
                    // Without a "message" the status stands in, e.g. "HTTP 503".
                    String message = responseObject.has("message") ? responseObject.get("message").getAsString() : "HTTP " + response.code();
                    Log.e(TAG, path + " failed: " + errorID + " " + message);
                    callback.onFailure(new APIError(errorID, message), new Exception(message));
                }
            }
        });
    }
}
