package com.prinoto.specular;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.prinoto.api.PrinoTo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "BS_IIDService";

    private PrinoTo mPrinoTo = PrinoTo.getInstance();
    /**
     * A Handler built without a looper binds to the creating thread, which is the main thread for
     * a service.
     */
    private Handler mHandler = new Handler();

    private String mIIDToken;

    /**
     * Called when got the InstanceID token from the Google server.
     */
    @Override
    public void onTokenRefresh() {
        // Get the updated InstanceID token.
        mIIDToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "New InstanceID token: " + mIIDToken);

        // Drops any retry still pending from an earlier refresh, so only one retry loop runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Associate this device to the logged-in user
                if (mPrinoTo.auth.loggedUser != null) {
                    Log.d(TAG, "IID token received and user is logged in");
                    // The new token is registered before the old one is deleted. The null
                    // callbacks mean neither result is checked.
                    mPrinoTo.auth.loggedUser.setPushToken(mIIDToken, null);

                    // Unregister the previous push token for this user and device
                    String oldIID = mPrinoTo.sharedPreferences.getString("InstanceID", null);
                    // An unchanged token is not deleted, because it was just registered again
                    // above.
                    if (oldIID != null && !oldIID.equals(mIIDToken))
                        mPrinoTo.auth.loggedUser.deletePushToken(oldIID, null);

                    // Store the current IID token, so we can unregister it when it gets updated
                    SharedPreferences.Editor editor = mPrinoTo.sharedPreferences.edit();
                    editor.putString("InstanceID", mIIDToken);
                    editor.apply();
                }
                else {
                    // No user yet, retry later
                    Log.d(TAG, "IID token received, waiting for user to log in");
                    // Retries every 2 seconds with no limit. Each run reads mIIDToken at that
                    // moment, so it always sends the latest token.
                    mHandler.postDelayed(this, 2000);
                }
            }
        });

    }

    public static String getCurrentIID() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
