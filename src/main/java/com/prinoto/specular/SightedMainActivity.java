package com.prinoto.specular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.prinoto.api.PrinoTo;
import com.prinoto.api.Request;
import com.prinoto.api.User;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

/**
 * Home screen for sighted users. It shows either the loading view or one fragment in the
 * container. After each handled request it loads the next one.
 */
public class SightedMainActivity
        extends PrinoToActivity
        implements SightedMainRequestFragment.Listener {

    private final static String TAG = "BS_SightedMainActivity";

    private View mLoadingView;
    private View mFragmentsContainer;
    private SightedMainRequestFragment mSightedMainRequestFragment;

    /**
     * One instance is reused every time the no-request screen is shown.
     */
    private final SightedMainNoRequestFragment
            mSightedMainNoRequestFragment = new SightedMainNoRequestFragment();

    // Private

    private BroadcastReceiver mMessageReceiver;
    private PrinoTo mPrinoTo = PrinoTo.getInstance();
    private InterstitialAd mInterstitial;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sighted_main);

        mLoadingView = findViewById(R.id.sighted_main_loading_view);
        mFragmentsContainer = findViewById(R.id.sighted_main_fragments_container);

        // Disable 'back' button
        disableBackButton = true;

        // This broadcast receiver handles notifications when app is in foreground. It is built on
        // every creation, so onResume registers it after a recreation too.

        setupBroadcastReceiver();

        if (savedInstanceState == null) {

            // Prefetch user's profile picture

            Picasso.with(this)
                    .load(mPrinoTo.auth.loggedUser.profilePictureURL)
                    .fetch();

            // If there is a request included, use that,
            // otherwise check if there is a request

            Bundle extras = getIntent().getExtras();
            if (extras != null){
                Request request = extras.getParcelable("request");
                // A request passed in the launching intent sets mSightedMainRequestFragment, so
                // onResume skips its own fetch.
                if (request != null){
                    showRequest(request);
                } else {
                    fetchNextRequest();
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register this broadcast receiver to receive messages while app is in foreground

        IntentFilter filter = new IntentFilter("com.prinoto.onremotenotification");
        // The high priority lets this receiver get the ordered broadcast before lower-priority
        // receivers, so abortBroadcast can keep them from seeing it.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // The receiver is registered on the application context, so onPause must unregister it on
        // that same context. It is not exported: only this app's own broadcasts reach it.
        RemoteNotification.registerReceiver(this, mMessageReceiver, filter);

        // Check if there is a request for me

        if (mSightedMainRequestFragment == null) {
            Log.d(TAG, "Check if there is a request for me");
            fetchNextRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void didFinishHandlingRequest(Request oldRequest) {
        // Posting defers the removal and fetch until after the fragment's callback has returned.
        // It also runs them on the looper this activity was created on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Remove the request fragment that just finished handling
                if (mSightedMainRequestFragment != null) {
                    FragmentTransaction ft =
                            getSupportFragmentManager().beginTransaction();
                    ft.remove(mSightedMainRequestFragment).commitAllowingStateLoss();
                    // Clearing the field lets onResume and the receiver show a new request.
                    mSightedMainRequestFragment = null;
                }
                // Fetch the next request
                fetchNextRequest();
            }
        });
    }

    // Private functional methods

    private void fetchNextRequest() {
        // Any current fragment is removed first, so only the loading view is visible while the
        // fetch is pending.
        showLoading();

        // If user is logged out take him to landing
        if (mPrinoTo.auth.loggedUser == null) {
            Intent intent = new Intent(this, LandingActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Fetch the current pending request for user
            mPrinoTo.auth.loggedUser.getRequestForMe(new User.GetRequestCallback() {
                @Override
                public void onSuccess(final Request request) {
                    super.onSuccess(request);
                    // Views and fragment transactions are only touched from the handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null request means nothing is pending for this user.
                            if (request != null) {
                                showRequest(request);
                            } else {
                                showNoRequest();
                            }
                        }
                    });
                }
            });
        }
    }

    private void showRequest(Request request) {

        Log.i(TAG, "Showing request " + request.requestID);
        mLoadingView.setVisibility(View.GONE);
        mFragmentsContainer.setVisibility(View.VISIBLE);

        // A non-null mSightedMainRequestFragment is the flag that a request is currently shown.
        mSightedMainRequestFragment = new SightedMainRequestFragment();

        Bundle args = new Bundle();

        args.putParcelable("request", request);
        mSightedMainRequestFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.sighted_main_fragments_container, mSightedMainRequestFragment);
        // This can run from async callbacks after state was saved, so commitAllowingStateLoss is
        // used.
        ft.commitAllowingStateLoss();
    }

    private void showNoRequest() {

        mLoadingView.setVisibility(View.GONE);
        mFragmentsContainer.setVisibility(View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.sighted_main_fragments_container, mSightedMainNoRequestFragment);
        ft.commitAllowingStateLoss();
    }

    private void showLoading() {

        // Remove fragment, if any

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.sighted_main_fragments_container);

        if (frag != null) {
            // Because this may be called after state was saved, use commitAllowingStateLoss.
            getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
        }

        mLoadingView.setVisibility(View.VISIBLE);
        mFragmentsContainer.setVisibility(View.GONE);
    }

    // Broadcast handling

    void setupBroadcastReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Assumes every broadcast carries a "remoteNotification" extra.
                RemoteNotification remoteNotification = intent.getParcelableExtra("remoteNotification");
                Log.d(TAG, "Sighted main received a broadcast notification: " + remoteNotification.type);
                if(remoteNotification.type == RemoteNotificationType.NEW_REQUEST) {
                    // Show this request only if we are not already showing one
                    if(mSightedMainRequestFragment == null) {
                        showRequest(remoteNotification.request);
                    }
                    // If this activity is on top stop the broadcast here
                    abortBroadcast();
                } else if (remoteNotification.type == RemoteNotificationType.REVOKE_REQUEST) {
                    // Ends the shown request when it is the revoked one
                    if (mSightedMainRequestFragment != null && mSightedMainRequestFragment.getRequest().equals(remoteNotification.request)) {
                        mSightedMainRequestFragment.onRevoke();
                        abortBroadcast();
                    }
                }
            }
        };
    }
}
