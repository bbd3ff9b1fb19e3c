package com.prinoto.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Entry point to the API for the app: the signed-in session and the app's stored preferences.
 */
public class PrinoTo {

    private static PrinoTo instance;

    public final Auth auth = new Auth();

    public SharedPreferences sharedPreferences;

    public static synchronized PrinoTo getInstance() {
        if (instance == null) {
            instance = new PrinoTo();
        }
        return instance;
    }

    public void setContext(Context context) {
        sharedPreferences = context.getSharedPreferences("PrinoTo", Context.MODE_PRIVATE);
    }
}
