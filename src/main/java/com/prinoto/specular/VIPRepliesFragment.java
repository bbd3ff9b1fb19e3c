/*
 * Shows the replies of one Request, one at a time. onActivityCreated reads the "request" and
 * optional "replyID" arguments, wires the rating bar and the previous and next buttons, and calls
 * setCurrentReply. setCurrentReply loads the chosen reply into the widgets, showing either its
 * text or a play button backed by a player from setupPlayer. A rating is only sent once the reply
 * counts as received, meaning its text was shown or its audio started. The host activity hears
 * about ratings of 4 or more and about playback starts through Listener, stops audio with
 * stopPlayback, and hands in newer request data with refreshRequest.
 */
package com.prinoto.specular;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prinoto.api.APIError;
import com.prinoto.api.Callback;
import com.prinoto.api.Reply;
import com.prinoto.api.Request;

import io.techery.properratingbar.ProperRatingBar;
import io.techery.properratingbar.RatingListener;

/**
 * A fragment that shows the replies to a request, one at a time.
 * Used in the VIP user flow.
 */
public class VIPRepliesFragment extends Fragment {
    private static String TAG = "BS_VIPRepliesFragment";
    private Request mRequest;
    private Reply mCurrentReply;
    private MediaPlayer mAudioMediaPlayer;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and the rating
     * callbacks post their view updates to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Always kept within 0..replies.size()-1 by setCurrentReply, and mCurrentReply is the reply at
     * this index.
     */
    private int mCurrentReplyIndex;
    private Button mPlayButton;
    private Listener mListener;
    // Widgets
    private TextView mTitle;
    private TextView mReplyText;
    private TextView mRatingTitle;
    private ProperRatingBar mRatingBar;
    private Button mPreviousButton;
    private Button mNextButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_vip_replies, container, false);

        mTitle = (TextView) rootView.findViewById(R.id.vip_replies_title);
        mPlayButton = (Button) rootView.findViewById(R.id.vip_replies_play_button);
        mReplyText = (TextView) rootView.findViewById(R.id.vip_replies_text);
        mRatingTitle = (TextView) rootView.findViewById(R.id.vip_replies_rating_title);
        mRatingBar = (ProperRatingBar) rootView.findViewById(R.id.vip_replies_rating_bar);
        mPreviousButton = (Button) rootView.findViewById(R.id.vip_replies_previous_button);
        mNextButton = (Button) rootView.findViewById(R.id.vip_replies_next_button);

        // Child i gets the spoken text for i+1 stars, so child 0 reads as one star plus the
        // disappointing label. Any child past the fifth would get only its star count.
        for (int i = 0; i < mRatingBar.getChildCount(); i++) {
            mRatingBar.getChildAt(i).setContentDescription(getRatingString(i + 1));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so 0 later stands for "no reply ID given",
        // while null stays only when there are no arguments.
        Integer replyID = null;  // Optional reply ID parameter

        Bundle arguments = getArguments();
        if (arguments != null) {
            mRequest = arguments.getParcelable("request");
            replyID = arguments.getInt("replyID");
        } else {
            Log.e(TAG, "VIPFurtherRepliesControlFragment started without arguments");
        }

        // Without a request no listeners are set and no reply is loaded, so the widgets keep their
        // layout defaults.
        if (mRequest == null) {
            Log.e(TAG, "cannot find 'request' within the fragment arguments");
        } else {
            mRatingBar.setListener(new RatingListener() {
                @Override
                public void onRatePicked(ProperRatingBar properRatingBar) {
                    // received is set only by markAsReceived in setCurrentReply (text replies) or
                    // when audio playback starts. An unheard reply gets its stars cleared instead
                    // of a request being sent.
                    if (!mCurrentReply.received) {
                        mRatingBar.setRating(0);  // Reset rating
                        showMustListenAlert();
                    } else {
                        mCurrentReply.setStarRating(mRatingBar.getRating(), new Callback() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                                // The view work is posted to mHandler rather than done inside the
                                // callback, so it runs on the handler's thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Nothing to show once the user has left the screen
                                        if (!isAdded()) {
                                            return;
                                        }

                                        // Notify our activity of a 'successful' rating
                                        if (mRatingBar.getRating() >= 4 && mListener != null) {
                                            mListener.onHighRating(mRatingBar.getRating());
                                        }

                                        // Notify user with both visuals and voiceover
                                        String description = getString(
                                                R.string.vip_replies_you_rated_this_as,
                                                getRatingString(mCurrentReply.rating));
                                        mRatingTitle.setText(description);
                                        Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            @Override
                            public void onFailure(APIError error) {
                                super.onFailure(error);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Notify user with both visuals and voiceover, if still on the screen
                                        if (isAdded()) {
                                            Toast.makeText(getContext(), R.string.vip_replies_rating_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
            mPreviousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clamped at 0 here, and setCurrentReply clamps again.
                    setCurrentReply(Math.max(0, mCurrentReplyIndex-1));
                }
            });
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With 3 replies at index 2 this gives min(2, 3) = 2. The same reply is
                    // reloaded, and for audio replies that builds a fresh player.
                    setCurrentReply(Math.min(mRequest.replies.size() - 1, mCurrentReplyIndex+1));
                }
            });

            // See if there's an optional ID argument, in which case find the index of
            // the corresponding reply (default to 0)
            int index = 0;
            // The loop leaves index equal to size when no ID matches, which falls back to 0. With
            // reply IDs 7, 9, 12, replyID 9 gives index 1, while replyID 5 ends the loop at 3 and
            // resets to 0.
            if (replyID != null && replyID != 0) {
                Log.d(TAG, "Looking for reply with id: " + replyID);
                for (index = 0; index < mRequest.replies.size(); index++) {
                    if (replyID.equals(mRequest.replies.get(index).replyID)) {
                        Log.d(TAG, "Reply found at index: " + index + "/" + (mRequest.replies.size() - 1));
                        break;
                    }
                }
                if (index == mRequest.replies.size()) {
                    index = 0;
                }
            }
            setCurrentReply(index);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_vip_reply, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case hands the current request, the reply, or the reply's author to a controller
        // that shows its own dialog. All of them rely on setCurrentReply having set mCurrentReply.
        // The return value is always the superclass's.
        switch (item.getItemId()) {
            case R.id.vip_replies_save_reply:
            {
                SaveImageWithDescriptionController save = new SaveImageWithDescriptionController(getContext(), mRequest, mCurrentReply.textMsg);
                save.showAlert();
                break;
            }
            case R.id.vip_replies_report_abuse:
            {
                AbuseReportController ar = new AbuseReportController(getContext(), mCurrentReply);
                ar.showAlert();
                break;
            }
            case R.id.vip_replies_block_user:
            {
                BlockUserController bu = new BlockUserController(getContext(), mCurrentReply.author);
                bu.showAlert();
                break;
            }
            case R.id.vip_replies_delete_request:
            {
                DeleteRequestController dr = new DeleteRequestController(getContext(), mRequest);
                dr.showAlert();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rating 1 uses its own one-star string plus the disappointing label. Ratings 2 to 5 use the
     * N-stars format plus a label, and any other value gets only the N-stars text. A final "." is
     * always appended, so rating 3 becomes N-stars(3) + ". " + fair + ".".
     */
    private String getRatingString(int rating) {
        String r;
        if (rating == 1) {
            // Being too verbose at this point would make us sound sarcastic
            r = getString(R.string.vip_replies_one_star) + ". " + getString(R.string.vip_replies_rating_disappointing);
        } else {
            r = getString(R.string.vip_replies_N_stars, rating);
            switch (rating) {
            case 2:
                r += ". " + getString(R.string.vip_replies_rating_poor);
                break;
            case 3:
                r += ". " + getString(R.string.vip_replies_rating_fair);
                break;
            case 4:
                r += ". " + getString(R.string.vip_replies_rating_very_good);
                break;
            case 5:
                r += ". " + getString(R.string.vip_replies_rating_excellent);
                break;
            }
        }
        r += ".";
        return r;
    }

    /**
     * Needs at least one reply. With an empty list the clamp gives max(0, -1) = 0, and get(0)
     * would throw; the activity only adds this fragment when replies exist.
     */
    private void setCurrentReply(int i) {
        // Capping the index argument to the range of currently selectable indexes
        mCurrentReplyIndex = Math.max(0, Math.min(i, mRequest.replies.size() - 1));

        Log.i(TAG, "Showing reply at index: " + mCurrentReplyIndex);

        mCurrentReply = mRequest.replies.get(mCurrentReplyIndex);

        // Position is shown 1-based next to the total count, so index 0 of 3 reads as 1 of 3.
        mTitle.setText(getString(R.string.vip_replies_title, mCurrentReplyIndex + 1, mRequest.replies.size(), mCurrentReply.author.firstName));

        // Rating
        if (mCurrentReply.rating == null || mCurrentReply.rating == 0) {
            mRatingTitle.setText(getString(R.string.vip_replies_please_rate));
        } else {
            mRatingTitle.setText(getString(
                    R.string.vip_replies_you_rated_this_as,
                    getRatingString(mCurrentReply.rating)));
        }
        mRatingBar.setRating(mCurrentReply.rating == null ? 0 : mCurrentReply.rating);

        // A non-empty textMsg marks a text reply. Any player left from a previously shown audio
        // reply is stopped and released here, since setupPlayer is not called on this path.
        if (mCurrentReply.textMsg.length() > 0) {
            // It's a sighted helper message
            mPlayButton.setVisibility(View.GONE);
            mReplyText.setVisibility(View.VISIBLE);
            mReplyText.setText(mCurrentReply.textMsg);
            if (mAudioMediaPlayer != null) {
                mAudioMediaPlayer.stop();
                mAudioMediaPlayer.release();
                mAudioMediaPlayer = null;
            }

            // Showing the text counts as received at once, which unlocks rating for text replies.
            mCurrentReply.markAsReceived();
        } else {
            // It's an audio reply: set up media player
            mPlayButton.setVisibility(View.VISIBLE);
            mReplyText.setVisibility(View.GONE);
            // For audio replies received is only set when playback actually starts in the play
            // button handler.
            setupPlayer();
        }

        // Adjust navigation buttons
        mPreviousButton.setEnabled(mCurrentReplyIndex != 0);
        mNextButton.setEnabled(mCurrentReplyIndex != mRequest.replies.size()-1);
    }

    /**
     * Builds one player per audio reply and prepares it asynchronously. The button's activated
     * state doubles as a "prepared" flag, set only in onPrepared. If setDataSource or prepareAsync
     * throws, the exception is only logged and the button never activates, so play clicks do
     * nothing.
     */
    private void setupPlayer() {
        mPlayButton.setText(R.string.vip_replies_play_button_play);
        mPlayButton.setHint(R.string.vip_replies_play_button_play_hint);
        mPlayButton.setActivated(false);  // until the new player is prepared

        // Release the player of the previously shown reply, so it doesn't keep playing
        if (mAudioMediaPlayer != null) {
            mAudioMediaPlayer.release();
            mAudioMediaPlayer = null;
        }

        // MediaPlayer
        mAudioMediaPlayer = new MediaPlayer();
        mAudioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mAudioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPlayButton.setActivated(true);
            }
        });
        // On completion the label returns to "play" and the player stays prepared for another
        // start.
        mAudioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayButton.setText(R.string.vip_replies_play_button_play);
                mPlayButton.setHint(R.string.vip_replies_play_button_play_hint);
            }
        });
        try {
            mAudioMediaPlayer.setDataSource(getContext(), Uri.parse(mCurrentReply.audioURL));
            mAudioMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "mRequestAudioMediaPlayer preparation failed: " + e.getMessage());
            e.printStackTrace();
        }

        // Audio playback button listener
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pause plus seekTo(0) acts as stop-and-rewind, so the next start plays from the
                // beginning.
                if (mAudioMediaPlayer.isPlaying()) {
                    mAudioMediaPlayer.pause();
                    mAudioMediaPlayer.seekTo(0);
                    mPlayButton.setText(R.string.vip_replies_play_button_play);
                    mPlayButton.setHint(R.string.vip_replies_play_button_play_hint);
                } else if (mPlayButton.isActivated()) {
                    // Only a prepared player can start
                    if (mListener != null) {
                        // Called before start, so the host can stop other audio first.
                        mListener.onBeginPlayback();
                    }
                    // Note we are marking as received when we effectively start the audio playback
                    mCurrentReply.markAsReceived();
                    mAudioMediaPlayer.start();
                    mPlayButton.setText(R.string.vip_replies_play_button_stop);
                    mPlayButton.setHint(R.string.vip_replies_play_button_stop_hint);
                }
            }
        });
    }

    /**
     * A null listener on the positive button lets it simply dismiss the dialog.
     */
    private void showMustListenAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.vip_replies_listen_before_rating_alert_title);
        alertDialogBuilder.setPositiveButton(R.string.vip_replies_listen_before_rating_alert_ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * onHighRating fires only after a successful rating of 4 or more. onBeginPlayback fires just
     * before a reply's audio starts.
     */
    public interface Listener {
        void onHighRating(Integer rating);
        void onBeginPlayback();
    }

    /**
     * A plain field that may be set before the fragment is added; the activity does so before its
     * transaction.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when there is no player or nothing is playing; otherwise it matches the play
     * button's stop branch.
     */
    public void stopPlayback() {
        if (mAudioMediaPlayer != null && mAudioMediaPlayer.isPlaying()) {
            mAudioMediaPlayer.pause();
            mAudioMediaPlayer.seekTo(0);
            mPlayButton.setText(R.string.vip_replies_play_button_play);
            mPlayButton.setHint(R.string.vip_replies_play_button_play_hint);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is set up with the view, so it goes with it
        if (mAudioMediaPlayer != null) {
            mAudioMediaPlayer.release();
            mAudioMediaPlayer = null;
        }
    }

    /**
     * Needs onActivityCreated to have run, since it reads mCurrentReply. The index, the current
     * reply object, the rating bar and any player are kept. Viewing 2 of 2 and receiving 3 replies
     * shows 2 of 3 and enables next, which then loads index 2 from the new list.
     */
    public void refreshRequest(Request newRequest) {
        Log.i(TAG, "Refreshing request ");

        mRequest = newRequest;

        // Won't try and be smart with this.. for the time being we just refresh the widgets containing
        // info about the reply array (count, and prev|next button enabled status)
        mTitle.setText(getString(R.string.vip_replies_title, mCurrentReplyIndex + 1, mRequest.replies.size(), mCurrentReply.author.firstName));
        mPreviousButton.setEnabled(mCurrentReplyIndex != 0);
        mNextButton.setEnabled(mCurrentReplyIndex != mRequest.replies.size()-1);
    }
}
