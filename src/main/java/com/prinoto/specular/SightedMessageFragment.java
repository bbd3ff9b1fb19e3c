package com.prinoto.specular;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinoto.Utils;
import com.prinoto.api.Reply;
import com.prinoto.api.Request;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Shows a textual message, or plays back a vocal message, taken from a reply, a request
 * or plain 'text' and 'audioURL' arguments
 */

public class SightedMessageFragment extends Fragment implements SensorEventListener {
    private static final String TAG = "BS_SightedMessageFrag";
    // Layout
    private View mRootView;
    private TextView mTitle;
    private String mMessageText;
    private String mMessageAudioURL;

    // Loading icon
    private RelativeLayout mLoading;

    // Playback container (will contain seekbar, play-pause button etc..)
    private RelativeLayout mPlaybackContainer;
    private ImageButton mListenButton;
    private SeekBar mSeekBar;
    private TextView mTimeCurrent, mTimeTotal;
    /**
     * Playback position in milliseconds saved when the proximity sensor restarts the player. It
     * stays 0 until the first restart, and onPrepared only seeks back when it is above 0.
     */
    private int mPlaybackInterruptionPosition;

    // Textual message
    private TextView mRequestText;

    // Player
    private MediaPlayer mAudioMediaPlayer;
    private Handler mHandler = new Handler();

    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * Updated only while audio is playing. onPrepared reads it to decide whether a restarted
     * player resumes on its own.
     */
    private boolean mIsInProximity = false;
    /**
     * True at once for a textual message. For a vocal one it becomes true only after the user
     * first presses play.
     */
    private boolean mHasMessageBeenRead = false;
    private Listener mListener;

    public interface Listener {
        void onBeginListening();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sighted_message,
                container, false);
        mLoading = (RelativeLayout) mRootView.findViewById(R.id.sighted_message_loading);
        mTitle = (TextView) mRootView.findViewById(R.id.sighted_message_title);
        mPlaybackContainer = (RelativeLayout) mRootView.findViewById(R.id.sighted_message_playback_container);
        mListenButton = (ImageButton) mRootView.findViewById(R.id.sighted_message_playback_listen_button);
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.sighted_message_playback_seekbar);
        mTimeCurrent = (TextView) mRootView.findViewById(R.id.sighted_message_playback_time_current);
        mTimeTotal = (TextView) mRootView.findViewById(R.id.sighted_message_playback_time_total);
        mRequestText = (TextView) mRootView.findViewById(R.id.sighted_message_textual_text);

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sensor manager
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        Bundle args = getArguments();
        if (args != null) {
            Reply reply = args.getParcelable("reply");
            if (reply != null) {
                mMessageText = reply.textMsg;
                mMessageAudioURL = reply.audioURL;
                mTitle.setText(reply.author.firstName);
                Log.d(TAG, "Extracted data from 'reply': text=" + mMessageText + " audioURL=" + mMessageAudioURL +
                " title=" + reply.author.firstName);
            } else {
                Request request = args.getParcelable("request");
                if (request != null) {
                    mMessageText = request.textMsg;
                    mMessageAudioURL = request.audioURL;
                    mTitle.setText(request.author.firstName);
                    Log.d(TAG, "Extracted data from 'request': text=" + mMessageText + " audioURL=" + mMessageAudioURL +
                            " title=" + request.author.firstName);
                } else {
                    // .. if neither a reply nor a request is available, fall back to the
                    // plain 'text' and 'audioURL' strings
                    mMessageText = args.getString("text");
                    mMessageAudioURL = args.getString("audioURL");
                    Log.d(TAG, "Extracted data from 'text' and 'audioURL': text=" + mMessageText + " audioURL=" + mMessageAudioURL);
                }
            }

            // If passed a 'title' string in the arguments, set it to the top of the message
            String title = args.getString("title");
            if (title != null) {
                mTitle.setText(title);
            }
            
            // Text takes precedence over audio: when both are present only the text is shown and
            // mAudioMediaPlayer stays null. If neither is non-empty, no player is created and the
            // views keep their layout visibility.
            if (mMessageText != null && mMessageText.length() > 0) {
                Log.i(TAG, "Showing a textual message");
                // This is a textual request, just show it as it is without player stuff
                mRequestText.setText(mMessageText);
                mRequestText.setVisibility(View.VISIBLE);
                mPlaybackContainer.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);

                mHasMessageBeenRead = true;
                mAudioMediaPlayer = null;
            } else {
                // It's an auditory reply

                if (mMessageAudioURL != null && mMessageAudioURL.length() > 0) {
                    Log.i(TAG, "Showing a vocal message");

                    // Initialize UI
                    mRequestText.setVisibility(View.GONE);
                    mLoading.setVisibility(View.VISIBLE);
                    mPlaybackContainer.setVisibility(View.GONE);
                    mListenButton.setActivated(false);
                    mTimeCurrent.setText(Utils.getTimeString(0));

                    // Initialize audio request media player. It takes a bit of time to initialize it
                    // while it's still downloading the audio from the web, for now we'll just disable
                    // the button and after initialization we'll re-enable it in the onPrepared listener
                    mAudioMediaPlayer = new MediaPlayer();
                    // The stream type has to be set before prepareAsync. onSensorChanged changes
                    // it later only after stopping and resetting the player.
                    mAudioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    mAudioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Show the playback controls
                            mLoading.setVisibility(View.GONE);
                            mPlaybackContainer.setVisibility(View.VISIBLE);
                            mListenButton.setActivated(true);
                            // The seekbar works in milliseconds, so its max is the duration and
                            // its progress is getCurrentPosition().
                            mSeekBar.setMax(mAudioMediaPlayer.getDuration());
                            mTimeTotal.setText(Utils.getTimeString(mAudioMediaPlayer.getDuration()));

                            // If playback was interrupted by the proximity sensor, resume playback 700ms
                            // before the last position
                            if (mPlaybackInterruptionPosition > 0) {
                                // Steps back 700 ms so the last words are heard again: a stop at
                                // 5300 ms resumes at 4600 ms, and a stop at 400 ms resumes at 0.
                                int newPosition = Math.max(0, mPlaybackInterruptionPosition - 700);
                                mAudioMediaPlayer.seekTo(newPosition);
                                mSeekBar.setProgress(newPosition);
                                mTimeCurrent.setText(Utils.getTimeString(newPosition));

                                // Start the player unless the user has pulled the phone away from the ear
                                // in that case just set the button to "play"
                                if (mIsInProximity) {
                                    mAudioMediaPlayer.start();
                                } else {
                                    mListenButton.setImageResource(R.drawable.play);
                                }
                            }
                        }
                    });

                    mAudioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mListenButton.setImageResource(R.drawable.play);
                            mSeekBar.setProgress(0);
                            mTimeCurrent.setText(Utils.getTimeString(0));
                            // Ends the 50 ms seekbar loop started by the play button, which
                            // otherwise keeps reposting itself.
                            mHandler.removeCallbacksAndMessages(null);
                        }
                    });

                    // If setDataSource or prepareAsync throws, onPrepared never fires, so the
                    // loading view stays up and the controls stay hidden.
                    try {
                        mAudioMediaPlayer.setDataSource(getContext(), Uri.parse(mMessageAudioURL));
                        mAudioMediaPlayer.prepareAsync(); // fires onPrepared when ready
                    } catch (Exception e) {
                        Log.e(TAG, "mRequestAudioMediaPlayer preparation failed: " + e.getMessage());
                        e.printStackTrace();
                    }
                    mListenButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If we're listening
                            if (mAudioMediaPlayer.isPlaying()) {
                                // ... pause listening
                                mAudioMediaPlayer.pause();
                                mListenButton.setImageResource(R.drawable.play);
                                // Ends the seekbar loop; the next press starts a new one.
                                mHandler.removeCallbacksAndMessages(null);
                            } else {
                                // ... otherwise, we're paused
                                // ... resume listening
                                mAudioMediaPlayer.start();
                                mListenButton.setImageResource(R.drawable.pause);
                                // Starting playback counts as reading the message. The host is
                                // told so it can stop any other message that is playing.
                                mHasMessageBeenRead = true;
                                if (mListener != null) {
                                    mListener.onBeginListening();
                                }

                                // Synchronize seekbar when playing
                                mHandler.post(new Runnable() {
                                   @Override
                                   public void run () {
                                       if (mAudioMediaPlayer.isPlaying()) {
                                           mSeekBar.setProgress(mAudioMediaPlayer.getCurrentPosition());
                                           mTimeCurrent.setText(Utils.getTimeString(mAudioMediaPlayer.getCurrentPosition()));
                                       }
                                       // Reposts itself every 50 ms, about 20 times a second.
                                       // While the player is prepared again after a proximity
                                       // change it keeps running but leaves the views alone. A
                                       // pause, stopPlayback and onDestroyView end it.
                                       mHandler.postDelayed(this, 50);
                                   }
                                });
                            }
                        }
                    });

                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only react to progress changes made by the user, ignore the ones made by
                            // synchronized seekbar
                            if (mAudioMediaPlayer != null && fromUser) {
                                mAudioMediaPlayer.seekTo(progress);
                                mTimeCurrent.setText(Utils.getTimeString(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                }
            }
        } else {
            Log.e(TAG, "arguments is null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSensorManager is only set in onActivityCreated. The sensor listener is active only
        // between onResume and onPause.
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mProximity,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated makes a new player for each view, so this view's player goes with it.
        mHandler.removeCallbacksAndMessages(null);
        if (mAudioMediaPlayer != null) {
            mAudioMediaPlayer.release();
            mAudioMediaPlayer = null;
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];

        // Only react while a message is actually playing
        if (mAudioMediaPlayer != null && mAudioMediaPlayer.isPlaying()) {
            // Saved before stop() so onPrepared can seek back to it once the player is prepared
            // again.
            mPlaybackInterruptionPosition = mAudioMediaPlayer.getCurrentPosition();
            mAudioMediaPlayer.stop();

            // Switch audio streaming type between MUSIC and PHONE (to route audio to the loudspeaker
            // or to the earpiece when the phone is near the user's face)
            if (distance < 2.0F) {
                mAudioMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mIsInProximity = true;
            } else {
                mAudioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mIsInProximity = false;
            }

            // mAudioMediaPlayer must be prepared from scratch after every stop
            try {
                // After stop() the player must go back through reset, setDataSource and prepare.
                // onPrepared then either resumes playback or shows the play icon.
                mAudioMediaPlayer.reset();
                mAudioMediaPlayer.setDataSource(getContext(), Uri.parse(mMessageAudioURL));
                mAudioMediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "prepareAsync failed after proximity change: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the host check whether the user has seen the text or started listening to the audio.
     */
    public boolean hasMessageBeenRead() {
        return mHasMessageBeenRead;
    }

    /**
     * Needs an attached activity and an inflated view, because the prompt targets mListenButton.
     */
    public void highlightPlayButton() {
        new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(mListenButton)
                .setPrimaryText(getString(R.string.sighted_main_request_question_listen_first_title))
                .setSecondaryText(getString(R.string.sighted_main_request_question_listen_first_body))
                .setBackgroundColour(getResources().getColor(R.color.colorPrimary))
                .show();
    }

    public void stopPlayback() {
        // Only a message that is playing gets rewound. A paused one keeps its position, and a text
        // message with a null player is ignored.
        if (mAudioMediaPlayer != null && mAudioMediaPlayer.isPlaying()) {
            mAudioMediaPlayer.pause();
            mHandler.removeCallbacksAndMessages(null);
            mAudioMediaPlayer.seekTo(0);
            mSeekBar.setProgress(0);
            mListenButton.setImageResource(R.drawable.play);
            mTimeCurrent.setText(Utils.getTimeString(0));
        }
    }

    /**
     * The listener is called when playback starts from the listen button. The host uses it to stop
     * another message so only one plays at a time.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
