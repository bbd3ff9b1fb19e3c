/*
 * Shows one request passed in the fragment arguments under the key "request": a title with its
 * creation time given relative to now, then either its text or a play/stop button for its audio.
 * onCreateView looks up the views, onActivityCreated reads the request and fills them in, and
 * setupPlayer builds a MediaPlayer that prepares in the background. The button's activated state
 * records whether the player is prepared, and clicks start playback only once it is. Stopping
 * pauses and rewinds rather than stopping, so the same player can play again until onDestroyView
 * releases it.
 */
package com.prinoto.specular;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinoto.api.Request;

import org.ocpsoft.prettytime.PrettyTime;

public class VIPRequestFragment extends Fragment {

    private static String TAG = "BS_VIPRequestFragment";

    /**
     * The host registers this through setListener to hear each time playback starts from the
     * button.
     */
    public interface Listener {
        void onBeginPlayback();
    }

    /**
     * If the arguments lack it, this stays null, and then no view is filled in and no player is
     * built.
     */
    private Request mRequest;

    private TextView mRequestTitle;
    private Button mPlayStopButton;
    private TextView mRequestText;

    /**
     * Stays null for text requests; stopPlayback and onDestroyView check for null before using it.
     */
    private MediaPlayer mAudioMediaPlayer;

    private Listener mListener;

    public VIPRequestFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_vip_request, container, false);

        mRequestTitle = (TextView) rootView.findViewById(R.id.vip_request_detail_request_title);
        mPlayStopButton = (Button) rootView.findViewById(R.id.vip_request_detail_request_play_button);
        mRequestText = (TextView) rootView.findViewById(R.id.vip_request_detail_request_text);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mRequest = arguments.getParcelable("request");
        } else {
            Log.e(TAG, "VIPRequestFragment started without arguments");
        }

        if (mRequest == null) {
            Log.e(TAG, "cannot find 'request' within the fragment arguments");
        } else {
            PrettyTime p = new PrettyTime();
            // The relative time from PrettyTime becomes the format argument of the title string.
            mRequestTitle.setText(getString(R.string.vip_request_detail_request_title, p.format(mRequest.creation)));

            // A non-empty textMsg takes the text branch even when an audio URL is also present;
            // textMsg must not be null here.
            if (mRequest.textMsg.length() > 0) {
                // text message request
                mPlayStopButton.setVisibility(View.GONE);

                mRequestText.setVisibility(View.VISIBLE);
                mRequestText.setText(mRequest.textMsg);

                mAudioMediaPlayer = null;
            } else {
                // audio message request
                mPlayStopButton.setVisibility(View.VISIBLE);

                mRequestText.setVisibility(View.GONE);

                mPlayStopButton.setText(R.string.vip_request_detail_request_play_button_play);
                // Not activated means not yet prepared, so clicks are ignored until onPrepared
                // runs.
                mPlayStopButton.setActivated(false);

                setupPlayer();
            }
        }
    }

    private void setupPlayer() {

        mAudioMediaPlayer = new MediaPlayer();
        mAudioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mAudioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once preparation finishes, the click handler may start playback.
                mPlayStopButton.setActivated(true);
            }
        });
        mAudioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The player is left completed, and a later start plays again from the beginning.
                mPlayStopButton.setText(R.string.vip_request_detail_request_play_button_play);
            }
        });

        // If setDataSource or prepareAsync throws, the error is only logged and the button is
        // never activated, so play clicks do nothing.
        try {
            mAudioMediaPlayer.setDataSource(getContext(), Uri.parse(mRequest.audioURL));
            mAudioMediaPlayer.prepareAsync();
        } catch (Exception exception) {
            Log.e(TAG, "mRequestAudioMediaPlayer preparation failed: " + exception.getMessage());
            exception.printStackTrace();
        }


        mPlayStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioMediaPlayer.isPlaying()) {
                    // Pause then seek to 0 acts as a stop but keeps the player prepared; a stopped
                    // MediaPlayer would need preparing again before start.
                    mAudioMediaPlayer.pause();
                    mAudioMediaPlayer.seekTo(0);
                    mPlayStopButton.setText(R.string.vip_request_detail_request_play_button_play);
                } else if (mPlayStopButton.isActivated()) {
                    // Only a prepared player can start. The listener, if set, is told before
                    // playback begins.
                    if (mListener != null) {
                        mListener.onBeginPlayback();
                    }
                    mAudioMediaPlayer.start();
                    mPlayStopButton.setText(R.string.vip_request_detail_request_play_button_stop);
                }
            }
        });

    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    /**
     * Lets the host silence this request from outside; it does nothing for text requests or when
     * audio is not playing.
     */
    public void stopPlayback() {
        if (mAudioMediaPlayer != null && mAudioMediaPlayer.isPlaying()) {

            mAudioMediaPlayer.pause();
            mAudioMediaPlayer.seekTo(0);

            mPlayStopButton.setText(R.string.vip_request_detail_request_play_button_play);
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
}
