package com.prinoto.specular;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

public class ProgressTickingSound {
    // Constants
    private static final String TAG = "BS_ProgressTickingSnd";
    private static final Integer DELAY = 2500; // 2.5 sec

    // Internal
    private Context mContext;
    private MediaPlayer mProgressTickingSoundMediaPlayer;
    private Handler mHandler = new Handler();
    private boolean mIsRunning = false;

    public ProgressTickingSound(Context context) {
        super();
        mContext = context;
        mProgressTickingSoundMediaPlayer = MediaPlayer.create(context, R.raw.tick);
    }

    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;

            // The first tick plays DELAY ms after start(), not at once. Each run re-posts itself,
            // so it repeats every 2.5 s until stop().
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // stop() releases the player, so the first tick after a new start makes one.
                    if (mProgressTickingSoundMediaPlayer == null) {
                        mProgressTickingSoundMediaPlayer = MediaPlayer.create(mContext, R.raw.tick);
                    }
                    mProgressTickingSoundMediaPlayer.start();
                    mHandler.postDelayed(this, DELAY);
                }
            }, DELAY);
        }
    }

    public void stop() {
        if (mIsRunning) {
            mIsRunning = false;
            // Passing null clears every pending callback on this handler. In this class that is
            // the only thing that ends the self-reposting tick.
            mHandler.removeCallbacksAndMessages(null);
            // stop() is also called from API callback threads, so the player is released on the
            // handler's thread, where the ticks use it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressTickingSoundMediaPlayer != null) {
                        mProgressTickingSoundMediaPlayer.release();
                        mProgressTickingSoundMediaPlayer = null;
                    }
                }
            });
        }
    }
}
