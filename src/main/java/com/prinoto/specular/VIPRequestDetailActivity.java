package com.prinoto.specular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.prinoto.api.Reply;
import com.prinoto.api.Request;
import com.prinoto.api.RequestStatus;

public class VIPRequestDetailActivity extends AppCompatActivity {
    private static String TAG = "BS_VIPReqDetail";
    private Request mRequest;
    private Toolbar mToolbar;
    private TextView mNoReplies;

    // Fragments
    private VIPRequestFragment mVipRequestFragment;
    private VIPRepliesFragment mRepliesFragment = new VIPRepliesFragment();
    private VIPFurtherRepliesControlFragment mFurtherRepliesFragment = new VIPFurtherRepliesControlFragment();

    // Broadcast notification receiver to track incoming new replies while the view is visible. A
    // new reply from the same request we're working with will trigger the update of the replies section
    private BroadcastReceiver mMessageReceiver;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_request_detail);

        mVipRequestFragment = new VIPRequestFragment();

        mNoReplies = (TextView) findViewById(R.id.vip_request_detail_no_replies);

        mRequest = getIntent().getParcelableExtra("request");
        Integer replyID = getIntent().getIntExtra("replyID", 0);  // Optional parameter
        if (mRequest == null) {
            Log.e(TAG, "cannot find 'request' within the VIPRequestDetailActivity activity arguments");
        } else {
            // Toolbar
            mToolbar = (Toolbar) findViewById(R.id.Toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setupBroadcastReceiver();

            setTitle(getString(R.string.vip_request_detail_title));

            Bundle args = new Bundle();
            args.putParcelable("request", mRequest);
            args.putInt("replyID", replyID);

            if (mRequest.replies == null || mRequest.replies.size() <= 0) {
                mNoReplies.setVisibility(View.VISIBLE);
                if (mRequest.status == RequestStatus.UNSOLVED) {
                    mNoReplies.setText(getString(R.string.vip_request_detail_request_expired));
                } else {
                    mNoReplies.setText(getString(R.string.vip_request_detail_no_replies));
                }

            } else {
                mNoReplies.setVisibility(View.GONE);
                addRepliesFragment(args);
                addFurtherRepliesControlFragment(args);
            }

            // Sync: Stop replies fragment playback when request fragment plays a message
            mVipRequestFragment.setListener(new VIPRequestFragment.Listener() {
                @Override
                public void onBeginPlayback() {
                    mRepliesFragment.stopPlayback();
                }
            });
            mVipRequestFragment.setArguments(args);

            // Show the request
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.vip_request_detail_request_container, mVipRequestFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register receiver for broadcast notifications, not exported: only this app's own
        // notifications reach it
        IntentFilter filter = new IntentFilter("com.prinoto.onremotenotification");
        filter.setPriority(990);
        RemoteNotification.registerReceiver(this, mMessageReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(mMessageReceiver);
    }

    private void addRepliesFragment(Bundle repliesArgs) {
        // Listener for replies rating
        mRepliesFragment.setListener(new VIPRepliesFragment.Listener() {
            @Override
            public void onHighRating(final Integer rating) {
                if (mFurtherRepliesFragment.willReceiveFurtherReplies()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ask user for his preferrence on 'further replies'
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VIPRequestDetailActivity.this);
                            alertDialogBuilder.setTitle(R.string.vip_request_detail_further_replies_confirmation_dialog_title);
                            alertDialogBuilder.setPositiveButton(R.string.vip_request_detail_further_replies_confirmation_dialog_yes, null);
                            alertDialogBuilder.setNegativeButton(R.string.vip_request_detail_further_replies_confirmation_dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mFurtherRepliesFragment.receiveFurtherReplies(false);
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }
            }
            @Override
            public void onBeginPlayback() {
                // Sync: Stop request fragment playback when our replies fragment plays a message
                mVipRequestFragment.stopPlayback();
            }
        });
        mRepliesFragment.setArguments(repliesArgs);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vip_request_detail_replies_container, mRepliesFragment);
        transaction.commitAllowingStateLoss();
    }

    private void addFurtherRepliesControlFragment(Bundle args) {
        mFurtherRepliesFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vip_request_detail_further_replies_control_container, mFurtherRepliesFragment);
        transaction.commitAllowingStateLoss();
    }

    private void setupBroadcastReceiver() {
        // Define the broadcast receiver for remote notification, only interested though in the
        // case that there's a new reply for this same request which is currently displayed.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                RemoteNotification remoteNotification = intent.getParcelableExtra("remoteNotification");
                Log.d(TAG, "Sighted main received a broadcast notification: " + remoteNotification.type);
                if (remoteNotification.type == RemoteNotificationType.NEW_REPLY) {
                    // It's a NEW_REPLY: check if the reply relates to one of the replies we're currently watching
                    playNewReplySound();
                    if (remoteNotification.request.requestID.equals(mRequest.requestID)) {
                        // The new reply relates to the same request we're currently watching. Now
                        // check that the reply is not already in the replies list (e.g. because of
                        // the user's full-request refresh executed at the same time as the remote
                        // notification was issued by the server).
                        boolean isAlreadyVisible = false;
                        if (mRequest.replies != null) {
                            for (Reply r : mRequest.replies) {
                                if (r.replyID.equals(remoteNotification.replyID)) {
                                    isAlreadyVisible = true;
                                    Log.d(TAG, "The new reply received as notification is already visible");
                                    break;
                                }
                            }
                        }
                        if (!isAlreadyVisible) {
                            refreshRepliesView(remoteNotification.request);
                        }
                    }
                    abortBroadcast();
                }
            }
        };
    }

    private void refreshRepliesView(Request newRequest) {
        // In this case we kept the existing replies view, and only need to refresh its content,
        // unless the replies view was missing and gets created from start with replies in the
        // newly received request
        if ((mRequest.replies == null || mRequest.replies.size() == 0) && (newRequest.replies != null && newRequest.replies.size() > 0)) {
            // The refreshed request has replies, while the replies fragment was not visible. So we
            // have to create the replies views, having to hide the 'no replies' message
            mNoReplies.setVisibility(View.GONE);

            Bundle args = new Bundle();
            args.putParcelable("request", newRequest);
            addRepliesFragment(args);
            addFurtherRepliesControlFragment(args);
        } else {
            mRepliesFragment.refreshRequest(newRequest);
        }
        mRequest = newRequest;
    }

    private void playNewReplySound() {
        MediaPlayer newReplyMediaPlayer = new MediaPlayer();
        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.new_reply);
        newReplyMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Release the player once the sound has been played
        newReplyMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });

        try {
            newReplyMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            newReplyMediaPlayer.prepare();
            newReplyMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            newReplyMediaPlayer.release();
        } finally {
            try {
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
