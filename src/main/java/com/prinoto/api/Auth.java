/*
 * Keeps the signed-in session. login posts credentials, stores the returned token in the shared
 * preferences and parses the user. logout clears both, but only when the server accepts.
 * recoverSession and refreshLoggedUser reload the user through User.fetchMe, whose request carries
 * the stored token that APIClient attaches. signup and resendActivationEmail just forward success
 * or failure. loggedUser is assigned from OkHttp's background thread, so readers see it change
 * asynchronously.
 */
package com.prinoto.api;

import android.util.Log;

import com.google.gson.JsonObject;

import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The signed-in session. Its token is kept in the shared preferences under "sessionToken", so a
 * new start can recover it.
 */
public class Auth {
    private static final String TAG = "BS_Auth";

    /**
     * Null until a login, recovery or refresh succeeds; set back to null only by a successful
     * logout.
     */
    public User loggedUser;

    // The account of the last log-in, to which resendActivationEmail sends.
    private String lastLoginEmail;

    public void login(String email, String password, String description, final LoginCallback callback) {
        // Recorded before the request, so it holds this address even if the login is refused.
        lastLoginEmail = email;
        RequestBody requestBody = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .add("description", description)
                .build();

        APIClient.getInstance().POST("/auth/login", requestBody, new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                // The token is stored before the user is parsed, so requests made from the
                // caller's onSuccess already authenticate.
                storeSessionToken(responseObject.get("token").getAsString());
                // The user comes from the nested "user" object, parsed with the client's shared
                // Gson.
                loggedUser = APIClient.getInstance().gson.fromJson(responseObject.get("user"), User.class);
                Log.i(TAG, "Logged in as user #" + loggedUser.userID);
                callback.onSuccess(loggedUser);
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                callback.onFailure(error, exception);
            }
        });
    }

    public void logout(final LogoutCallback callback) {
        // callback may be null here; both branches check it.
        APIClient.getInstance().POST("/auth/logout", new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                // Local state is cleared only on the server's success. A failed logout keeps both
                // the user and the token.
                loggedUser = null;
                storeSessionToken(null);
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                if (callback != null)
                    callback.onFailure(error, exception);
            }
        });
    }

    /**
     * Without a stored session this fails at once; otherwise onRecovering, then /me.
     */
    public void recoverSession(final RecoverSessionCallback callback) {
        // Without a token, /me would go out unauthenticated, so the check fails early with no
        // request.
        if (getSessionToken() == null) {
            callback.onFailure(new Exception("No stored session"));
            return;
        }

        callback.onRecovering();
        // fetchMe runs on a new, empty User; the answer arrives as the me argument, not in that
        // instance.
        new User().fetchMe(new User.FetchMeCallback() {
            @Override
            public void onSuccess(User me) {
                loggedUser = me;
                callback.onSuccess(me);
            }

            @Override
            public void onFailure(APIError error) {
                // A null error means no answer came, so a fixed text replaces the server's
                // message.
                callback.onFailure(new Exception(error == null ? "No answer from the server" : error.message));
            }
        });
    }

    public void refreshLoggedUser(final Callback callback) {
        // Unlike recoverSession there is no stored-token check; the failure passes the APIError
        // through, null when no answer came.
        new User().fetchMe(new User.FetchMeCallback() {
            @Override
            public void onSuccess(User me) {
                loggedUser = me;
                callback.onSuccess();
            }

            @Override
            public void onFailure(APIError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The new account is NEW until the link of the activation email is opened.
     */
    public void signup(String firstName, String lastName, UserType type, String email, String password,
                       String langCode, String bio, String ageGroup, HashMap<String, String> settings,
                       final Callback callback) {
        RequestBody requestBody = new FormBody.Builder()
                .add("firstname", firstName)
                .add("lastname", lastName)
                .add("type", type.getName())
                .add("email", email)
                .add("password", password)
                .add("lang", langCode)
                .add("bio", bio)
                .add("ageGroup", ageGroup)
                .add("settings", APIClient.getInstance().gson.toJson(settings))
                .build();

        APIClient.getInstance().POST("/auth/signup", requestBody, forwardTo(callback));
    }

    public void resendActivationEmail(final Callback callback) {
        // Relies on login having been called earlier in this Auth; it resends to that address.
        RequestBody requestBody = new FormBody.Builder().add("email", lastLoginEmail).build();

        APIClient.getInstance().POST("/auth/resendActivation", requestBody, forwardTo(callback));
    }

    /**
     * Hands the answer to a Callback: success, or the APIError (null when no answer came).
     */
    private static APIClientCallback forwardTo(final Callback callback) {
        // Drops the response body and the exception; callers only learn success, or the APIError.
        return new APIClientCallback() {
            @Override
            protected void onSuccess(JsonObject responseObject, Response response) {
                super.onSuccess(responseObject, response);
                callback.onSuccess();
            }

            @Override
            protected void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                callback.onFailure(error);
            }
        };
    }

    /**
     * Package-private so that APIClient can read it. Null when nothing is stored.
     */
    String getSessionToken() {
        return PrinoTo.getInstance().sharedPreferences.getString("sessionToken", null);
    }

    private void storeSessionToken(String token) {
        // Putting null removes the key from SharedPreferences, so getSessionToken returns null
        // afterwards. apply updates memory at once and writes to disk in the background.
        PrinoTo.getInstance().sharedPreferences.edit().putString("sessionToken", token).apply();
    }

    /**
     * The richer overloads default to Callback's plain onSuccess() and onFailure(error), so a
     * caller may override either form.
     */
    public static class LoginCallback extends Callback {
        public void onSuccess(User loggedUser) { super.onSuccess(); }
        public void onFailure(APIError error, Exception exception) { super.onFailure(error); }
    }

    public static class LogoutCallback extends Callback {
        public void onFailure(APIError error, Exception exception) { super.onFailure(error); }
    }

    public static class RecoverSessionCallback extends Callback {
        /**
         * Called before the /me request goes out, and only when a token is stored.
         */
        public void onRecovering() {}
        public void onSuccess(User user) { super.onSuccess(); }
    }
}
