/*
 * Acts as the entry screen: it tries to restore the previous session. It then offers signup and
 * login, shows a retry screen when the device is offline, or sends the recovered user on to
 * another screen. Three panels share the layout, and switchView keeps exactly one visible. Session
 * callbacks post their view changes through a main-looper handler. routeUser sends a recovered
 * user on by any push notification in the launching intent, otherwise by user type and status, and
 * users who may not enter are logged out and shown signup and login again.
 */
package com.prinoto.specular;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.prinoto.Utils;
import com.prinoto.api.Auth;
import com.prinoto.api.PrinoTo;
import com.prinoto.api.RemoteLogger;
import com.prinoto.api.User;

public class LandingActivity extends AppCompatActivity {

    private static final String TAG = "BS_LandingActivity";

    /**
     * One value per layout panel; switchView shows the chosen panel and hides the other two.
     */
    private enum availableViews {
        ProgressView, DefaultView, NoNetworkView
    }

    private View mProgressView;
    private View mDefaultView;
    private View mNoNetworkView;

    private PrinoTo mPrinoTo = PrinoTo.getInstance();
    /**
     * Bound to the main looper so the callbacks below change views on the main thread, whichever
     * thread they are called on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Offers signup and login; posted to mHandler by the paths that leave the user on this screen.
     */
    private final Runnable mShowDefaultView = new Runnable() {
        @Override
        public void run() {
            switchView(availableViews.DefaultView);
        }
    };

    /**
     * Once the log-out of a user who may not enter has answered, signup and login are offered.
     */
    private Auth.LogoutCallback mShowDefaultViewOnLogout = new Auth.LogoutCallback() {
        @Override
        public void onCompletion() {
            super.onCompletion();
            mHandler.post(mShowDefaultView);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landing);

        mProgressView = findViewById(R.id.progress_view);
        mDefaultView = findViewById(R.id.default_view);
        mNoNetworkView = findViewById(R.id.landing_no_network_view);

        Button signupButton = (Button) findViewById(R.id.landing_signup_button);
        Button loginButton = (Button) findViewById(R.id.landing_login_button);
        Button noNetworkButton = (Button) findViewById(R.id.landing_no_network_try_again_button);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        noNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the whole recovery; if the network is still off, the offline view simply
                // stays.
                tryToRecoverSession();
            }
        });

        // start session recover
        tryToRecoverSession();
    }

    /**
     * Back is ignored, so the user cannot leave this screen with the back button.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void tryToRecoverSession() {

        // With no network, recovery is not attempted at all; the offline view's button calls this
        // method again.
        if (!Utils.isNetworkOn(this)) {
            switchView(availableViews.NoNetworkView);
        } else {
            // onRecovering shows the progress panel, onFailure offers signup and login, and
            // onSuccess routes the user.
            mPrinoTo.auth.recoverSession(new Auth.RecoverSessionCallback() {
                @Override
                public void onFailure(Exception exception) {
                    Log.i(TAG, "Failed to recover session: " + exception.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchView(availableViews.DefaultView);
                        }
                    });
                }

                @Override
                public void onRecovering() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchView(availableViews.ProgressView);
                        }
                    });
                }

                @Override
                public void onSuccess(User user) {
                    Log.i(TAG, "Session successfully recovered. User: " + user.email);
                    // The push token is set only when one is available, with a null callback, so
                    // its result is not awaited. Without a token the user is still routed, and the
                    // gap is logged locally and remotely.
                    String IID = MyFirebaseInstanceIDService.getCurrentIID();
                    if (IID != null) {
                        user.setPushToken(IID, null);
                    } else {
                        Log.e(TAG, "Session recovered, but IID token not available");
                        RemoteLogger.error("Session recovered (user #" + user.userID + ") but IID token not available");
                    }
                    routeUser(user);
                }
            });
        }

    }

    /**
     * Afterwards exactly one of the three panels is VISIBLE and the others are GONE, so they take
     * no space.
     */
    private void switchView(availableViews view) {
        switch (view) {
            case ProgressView:
                mProgressView.setVisibility(View.VISIBLE);
                mDefaultView.setVisibility(View.GONE);
                mNoNetworkView.setVisibility(View.GONE);
                break;
            case DefaultView:
                mProgressView.setVisibility(View.GONE);
                mDefaultView.setVisibility(View.VISIBLE);
                mNoNetworkView.setVisibility(View.GONE);
                break;
            case NoNetworkView:
                mProgressView.setVisibility(View.GONE);
                mDefaultView.setVisibility(View.GONE);
                mNoNetworkView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void routeUser(User user) {

        Intent notificationIntent = getIntent();
        // Parcelable stored under the key remoteNotification; null when the launching intent
        // carries none, which sends the user down the type-and-status route below.
        RemoteNotification notification = notificationIntent.getParcelableExtra("remoteNotification");
        if (notification != null) {

            Log.i(TAG, "LandingActivity received a notification intent extra: " + notification.type.getName());

            // The notification type must match the user type: NEW_REQUEST goes to sighted users
            // and NEW_REPLY to visually impaired users. On a mismatch an error is logged, no
            // activity is started, and signup and login are offered.
            if (notification.type == RemoteNotificationType.NEW_REQUEST) {
                if (user.isTypeSighted()) {
                    // The notification's request travels under the key request; a NEW_REPLY also
                    // passes replyID.
                    Intent intent = new Intent(this, SightedMainActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("request", notification.request);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Log.e(TAG, "Received a NEW_REQUEST notification, but logged user is VIP");
                    mHandler.post(mShowDefaultView);
                }
            } else if (notification.type == RemoteNotificationType.NEW_REPLY) {
                if (user.isTypeVisuallyImpaired()) {
                    Intent intent = new Intent(this, VIPRequestDetailActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("request", notification.request);
                    b.putInt("replyID", notification.replyID);
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    Log.e(TAG, "Received a NEW_REPLY notification, but logged user is SIGHTED");
                    mHandler.post(mShowDefaultView);
                }
            } else if (notification.type == RemoteNotificationType.GOTO_TIPS) {
                startActivity(new Intent(this, TipsAndTricksActivity.class));
            } else if (notification.type == RemoteNotificationType.GOTO_WEB) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notification.url)));
            }

        } else {
            Log.d(TAG, "Landing activity did not find a notification intent extra");
            // logic not related to push notifications
            if (user.isTypeSighted()) {
                // Sighted users in status NEW or DELETED are logged out and then shown signup and
                // login; every other status goes to the sighted main screen.
                switch (user.status) {
                    case NEW:
                    case DELETED:
                        mPrinoTo.auth.logout(mShowDefaultViewOnLogout);
                        break;
                    default:
                        Intent intent = new Intent(this, SightedMainActivity.class);
                        startActivity(intent);
                        break;
                }
            } else { // VIP user
                // The non-sighted branch is the reverse: only OK, SCREENING and READY reach the
                // main screen, and any other status leads to logout.
                switch(user.status) {
                    case OK:
                    case SCREENING:
                    case READY:
                        Intent intent = new Intent(this, VipMainActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        mPrinoTo.auth.logout(mShowDefaultViewOnLogout);
                        break;
                }
            }
        }
    }
}
