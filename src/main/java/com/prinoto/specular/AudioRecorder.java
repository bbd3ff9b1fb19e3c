/*
 * Wraps MediaRecorder and MediaPlayer so a caller can start and stop a voice recording, with an
 * optional ding before and after, and receive the finished file through a callback. startRecording
 * checks permission and state, creates the file and prepares the recorder. It then calls record
 * directly, or plays the ding and calls record from the player's completion listener. Stopping and
 * every failure path end either by handing over the file or in discardRecording, which resets the
 * fields so a new start is accepted. mIsRecording, mDingSoundMediaPlayer and the two timestamps
 * are the shared state these methods test to decide what is allowed.
 */
package com.prinoto.specular;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.prinoto.api.Callback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;

/**
 * Records mono AAC audio into a temp .mp4 in the cache dir, one recording at a time. The
 * MediaRecorder is created in startRecording and released in stopRecording, or as soon as a step
 * of the recording fails.
 */
public class AudioRecorder {
    private final static String TAG = "BS_AudioRecorder";

    private Activity mActivity; //it need the instance of current Activity to request permissions
    private Context mContext;

    /**
     * True only between a successful start in record and the next stop or discard.
     */
    private boolean mIsRecording;

    private MediaRecorder mMediaRecorder;
    private File mAudioRecordingFile;
    /**
     * The recorder writes through this stream's file descriptor, so the stream must stay open
     * until the recorder has been released.
     */
    private FileOutputStream mAudioRecordingFileOutputStream;
    // The start ding while it plays; recording starts when it completes.
    private MediaPlayer mDingSoundMediaPlayer;

    /**
     * Wall-clock milliseconds; 0 means not yet set for the current session.
     */
    private long mStartTime;
    private long mStopTime;

    /**
     * If permission is missing, the constructor already asks for it through the activity. Its
     * result is ignored here, because startRecording checks again.
     */
    public AudioRecorder(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        this.checkForPermissions();
    }

    /**
     * The callback gets onSuccess once capture has actually begun, which with a ding happens later
     * and asynchronously, or gets onFailure. A null callback is allowed everywhere.
     */
    public void startRecording(final Callback callback, final boolean playSound) {

        // When permission is missing, the system prompt is shown and this call fails at once; the
        // caller must start again after the grant.
        if (!checkForPermissions()) {
            Exception e = new MissingPermissionsException();
            Log.e(TAG, "Missing permission for audio recording");
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }

        // A non-null ding player means a start is already pending behind the ding, so it counts as
        // busy too.
        if (this.isRecording() || mDingSoundMediaPlayer != null) {
            Exception e = new Exception("AudioRecorder.startRecording is already recording");
            Log.e(TAG, e.getMessage());
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }

        // Zeroing both times lets getRecordingDurationMillis treat the new session as not started
        // until record sets mStartTime, then as running until stop sets mStopTime.
        mStopTime = 0;
        mStartTime = 0;

        File outputDir = mContext.getCacheDir();
        FileDescriptor audioRecordingFD;
        try {
            // createTempFile adds a unique part to the name, so repeated recordings do not
            // overwrite each other.
            mAudioRecordingFile = File.createTempFile("com_prinoto_audio", ".mp4", outputDir);
            Log.i(TAG, "Created audio recording temporary file: " + mAudioRecordingFile.getAbsolutePath());
            mAudioRecordingFileOutputStream = new FileOutputStream(mAudioRecordingFile);
            audioRecordingFD = mAudioRecordingFileOutputStream.getFD();
        } catch (Exception e) {
            Log.e(TAG, "Error while generating the audio recorder temp file: " + e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }

        mMediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then output. Setting the encoder before the format fails.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 22050 Hz, one channel.
            mMediaRecorder.setAudioSamplingRate(22050);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setOutputFile(audioRecordingFD);
        } catch (Exception e) {
            Log.e(TAG, "Error while setting up the audio recorder: " + e.getMessage());
            e.printStackTrace();
            // Frees the recorder created above and deletes the empty file, so the next start is
            // not blocked.
            discardRecording();
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        try {
            // prepare must succeed before start; record relies on it having been called here.
            mMediaRecorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "mMediaRecorder.prepare() failed: " + e.getMessage());
            e.printStackTrace();
            discardRecording();
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }

        if (!playSound) {
            this.record(callback);
        } else {
            final MediaPlayer dingSoundMediaPlayer = new MediaPlayer();
            // Kept in a field so that stopRecording can cancel a pending start and the busy check
            // above sees it.
            mDingSoundMediaPlayer = dingSoundMediaPlayer;

            dingSoundMediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // prepareAsync returns at once; playback begins here when preparation
                        // completes.
                        mp.start();
                    }
                }
            );

            dingSoundMediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The field is cleared before recording begins, so a stop during recording
                        // takes the normal path and a later start is not refused.
                        mp.release();
                        mDingSoundMediaPlayer = null;
                        AudioRecorder.this.record(callback);
                    }
                }
            );

            try {
                // The sound lives inside the app package, so the player is given the descriptor
                // with the resource's start offset and length rather than a path.
                AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(R.raw.ding);
                dingSoundMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                dingSoundMediaPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength()
                );
                // The asset descriptor is closed once it has been passed to the player.
                afd.close();
                dingSoundMediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "dingSoundMediaPlayer.prepareAsync() failed: " + e.getMessage() + " - Start recording anyway");
                e.printStackTrace();
                // On failure the player is dropped and recording starts without the ding.
                dingSoundMediaPlayer.release();
                mDingSoundMediaPlayer = null;
                //if MediaPlayer fails, start recording the audio anyway..
                this.record(callback);
            }
        }

    }

    /**
     * Reached either directly or from the ding's completion. mStartTime is set only after start
     * returns, so the duration counts from actual capture.
     */
    private void record(Callback callback) {
        try {
            Log.i(TAG, "Recording started");
            mMediaRecorder.start();
            mStartTime = System.currentTimeMillis();
            mIsRecording = true;
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            Log.e(TAG, "mMediaRecorder.start() failed: " + e.getMessage());
            e.printStackTrace();
            // A failed start leaves no recording behind and clears the state for the next attempt.
            discardRecording();
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Steps run in order: stop capture, play the ding, release the recorder, close the stream. The
     * file is complete before it reaches the callback. If not recording, this returns without
     * calling the callback; a stop while the start ding plays drops the recording it would start.
     */
    public void stopRecording(StopRecordingCallback callback, boolean playSound) {

        if (!this.isRecording()) {
            Log.e(TAG, "AudioRecorder.stopRecording: Not currently recording");
            // The ding is still playing, so a recorder and file were prepared but never started.
            // They are released and deleted here, and the callback is not called.
            if (mDingSoundMediaPlayer != null) {
                mDingSoundMediaPlayer.release();
                mDingSoundMediaPlayer = null;
                discardRecording();
            }
            return;
        }

        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when it follows start almost at once; the file is then discarded.
            mMediaRecorder.stop();
            mStopTime = System.currentTimeMillis();
            mIsRecording = false;
        } catch (Exception e) {
            Log.e(TAG, "mMediaRecorder.stop() failed: " + e.getMessage());
            e.printStackTrace();
            discardRecording();
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }

        if (playSound) {
            // This ding is not kept in a field; it releases itself when it finishes and does not
            // delay the steps below.
            MediaPlayer dingSoundMediaPlayer = MediaPlayer.create(mContext, R.raw.ding);
            dingSoundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            dingSoundMediaPlayer.start();
        }

        // The recorder is reset and released before the stream is closed, so it has finished
        // writing to the descriptor.
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;

        try {
            mAudioRecordingFileOutputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "Error while closing the audio recording output stream: " + e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }

        // Integer division: a 1536-byte file is logged as 1 KB.
        Log.i(TAG, "Audio recording is " + mAudioRecordingFile.length() / 1024 + " KB");
        if (callback != null) {
            callback.onSuccess(mAudioRecordingFile);
        } else {
            // With no callback to receive the file, as with stopRecording() or cancelRecording,
            // the file is deleted.
            mAudioRecordingFile.delete();
        }
    }

    /**
     * Releases the recorder, closes the stream and deletes the file of a recording that failed or
     * was dropped, so that the next start can record.
     */
    private void discardRecording() {
        mIsRecording = false;
        // Called only after the recorder and stream exist, since both are used here without null
        // checks.
        mMediaRecorder.release();
        mMediaRecorder = null;
        try {
            mAudioRecordingFileOutputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "Error while closing the audio recording output stream: " + e.getMessage());
        }
        // The result of delete is not checked.
        mAudioRecordingFile.delete();
    }

    /**
     * Plays the ding on stop.
     */
    public void stopRecording(StopRecordingCallback callback) {
        this.stopRecording(callback, true);
    }

    /**
     * Plays the ding, but with no callback the finished file is deleted.
     */
    public void stopRecording() {
        this.stopRecording(null, true);
    }

    /**
     * Silent stop whose file is deleted; a cancel while the start ding plays drops the pending
     * start.
     */
    public void cancelRecording() {
        this.stopRecording(null, false);
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * While recording, this returns elapsed time so far. After stop it is fixed: a start at 1000
     * and a stop at 4500 give 3500. Before recording has started it is 0.
     */
    public float getRecordingDurationMillis() {
        // Zero start time marks a session that has not begun capturing yet.
        if (mStartTime == 0) {
            return 0;
        }
        if (mStopTime == 0) {
            return System.currentTimeMillis() - mStartTime;
        }
        return mStopTime - mStartTime;
    }

    /**
     * Subclasses override onSuccess(File) to receive the finished recording. This default only
     * forwards to the no-argument onSuccess.
     */
    public static class StopRecordingCallback extends Callback {
        public void onSuccess(File audioRecordingFile) {
            super.onSuccess();
        }
    }
    
    /**
     * The request is asynchronous: this still returns false, and the user's answer goes to
     * mActivity's permission result callback with the request code given here.
     */
    private boolean checkForPermissions() {
        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    mActivity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    321
            );
            return false;
        }
        return true;
    }

    /**
     * Passed to onFailure when RECORD_AUDIO has not been granted.
     */
    public class MissingPermissionsException extends Exception {

    }
}
