/*
 * Lets the user answer with typed text or a recorded voice message, and hands the finished reply
 * to the parent fragment through ReplyComposerListener. Touches on the text field and presses on
 * the mic button first ask the parent whether replying may begin, and beginReplying tells the
 * parent only the first time. A mic press starts recording, and 200 ms later the code decides
 * between hold-and-swipe mode and tap mode by whether the finger is still down. Stopping either
 * keeps the recording for a length check and a confirmation dialog or deletes it. The touch
 * handler, the delayed runnable and the recorder callbacks share the mIsRecording,
 * mIsRecordingButtonDown and mIsHoldDownRecording flags.
 */
package com.prinoto.specular;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.prinoto.api.Callback;

import java.io.File;
import java.util.Calendar;

/**
 * The host must be a fragment whose parent fragment implements ReplyComposerListener; onAttach
 * enforces this.
 */
public class SightedMainReplyComposerFragment extends Fragment {
    private static final String TAG = "BS_ReplyComposer";
    /**
     * Created in onActivityCreated rather than at construction, so it is null until then;
     * onDestroyView and every recording path rely on it existing.
     */
    private AudioRecorder mAudioRecorder;
    /**
     * Bound to the looper of the thread that constructs the fragment; the runnables posted through
     * it touch views, so that thread must be the UI thread.
     */
    private Handler mHandler = new Handler();
    private View mRootView;
    private EditText mReplyEditText;
    private ImageButton mMicButton;
    private ImageButton mSendButton;
    private RelativeLayout mRecordingView;
    private LinearLayout mRecordingViewSwipe;
    private TextView mRecordingViewStop;
    private ImageView mRecordingIcon;
    private Chronometer mRecordingChronometer;
    /**
     * Read from the system configuration in onCreateView; every fade in this class uses it.
     */
    private int mShortAnimationDuration;
    /**
     * Guards the text-present branch of onReplyTextChanged so the send/mic swap animates once when
     * text goes from empty to non-empty, not on every keystroke.
     */
    private boolean mIsSendButtonVisible = false;
    /**
     * Set true only when the recorder's success is posted back, and cleared first thing in
     * stopRecording; a mic press while it is true is treated as the tap-mode stop.
     */
    private boolean mIsRecording = false;
    /**
     * True from a granted mic press until UP or CANCEL; the 200 ms runnable reads it to choose the
     * recording mode.
     */
    private boolean mIsRecordingButtonDown;
    /**
     * Chosen by the delayed runnable; on release only hold mode stops the recording, while tap
     * mode waits for a second press or the stop button.
     */
    private boolean mIsHoldDownRecording;

    /**
     * Captured at mic press so swipe offsets are applied relative to the layout margins and can be
     * restored after the recording view hides.
     */
    private int mOriginalRecordingViewLeftMargin;
    private int mOriginalRecordingViewRightMargin;

    /**
     * Never reset, so the parent's onBeginReplying fires at most once per fragment instance.
     */
    private boolean mHasBegunReplying = false;

    /**
     * Contract the parent fragment fulfils; isBeginRecordingGranted gates text entry as well as
     * recording.
     */
    public interface ReplyComposerListener {
        boolean isBeginRecordingGranted();
        void onBeginReplying();
        void onTextualReplyCreated(String textualReply);
        void onAudioReplyCreated(File audioRecordingFile);
    }

    private ReplyComposerListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container.
        mRootView = inflater.inflate(R.layout.fragment_sighted_main_reply_composer, container, false);

        mReplyEditText = (EditText)mRootView.findViewById(R.id.sighted_main_reply_composer_reply_text);
        mMicButton = (ImageButton)mRootView.findViewById(R.id.sighted_main_reply_composer_mic_button);
        mSendButton = (ImageButton)mRootView.findViewById(R.id.sighted_main_reply_composer_send_button);
        mRecordingView = (RelativeLayout)mRootView.findViewById(R.id.sighted_main_reply_composer_recording_view);
        mRecordingViewSwipe = (LinearLayout)mRootView.findViewById(R.id.sighted_main_reply_composer_recording_swipe);
        mRecordingViewStop = (TextView)mRootView.findViewById(R.id.sighted_main_reply_composer_recording_stop_button);
        mRecordingIcon = (ImageView)mRootView.findViewById(R.id.sighted_main_reply_composer_recording_icon);
        mRecordingChronometer = (Chronometer)mRootView.findViewById(R.id.sighted_main_reply_composer_recording_chronometer);

        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // The scroller, scroll bar and ScrollingMovementMethod together let a long reply scroll
        // inside the field.
        mReplyEditText.setScroller(new Scroller(getContext()));
        mReplyEditText.setVerticalScrollBarEnabled(true);
        mReplyEditText.setMovementMethod(new ScrollingMovementMethod());
        // A press shorter than 200 ms counts as a tap; for example DOWN at t and UP at t+150 gives
        // 150 < 200, so the parent is asked for permission, while a 400 ms press is ignored.
        mReplyEditText.setOnTouchListener(new View.OnTouchListener() {

            private long startClickTime;
            // Persists between gestures: it is reassigned only on a short tap, so a long press
            // keeps the previous answer.
            private boolean granted = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((Calendar.getInstance().getTimeInMillis()-startClickTime)< 200) {
                        granted = mCallback.isBeginRecordingGranted();
                        if (granted) {
                            beginReplying();
                            // Focus and keyboard are requested explicitly because the DOWN of this
                            // gesture was consumed while permission was not yet granted.
                            mReplyEditText.requestFocus();
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mReplyEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
                // Consume touches until replying has been granted
                return !granted;
            }
        });

        // Every edit is routed to onReplyTextChanged, which swaps the mic and send buttons.
        mReplyEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int beforeLength, int afterLength) {
                onReplyTextChanged(s);
            }

        });

        // Listen to the reply focus after tapping on it, position cursor at the end
        mReplyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText)view).setSelection(((EditText)view).getText().length());
                }
            }
        });

        // Mic button, listen to record start & stop events on the touch event
        mMicButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                onMicButtonTouched(event);
                // Returning true keeps the rest of the gesture, including MOVE and UP, coming to
                // the mic button.
                return true;
            }
        });

        // The recording view has an stop button (used when recording is started by a tap)
        mRecordingViewStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Keeping the recording sends it through the duration check and the confirmation
                // dialog in stopRecording.
                stopRecording(true);
                hideRecordingView(null);
            }
        });

        // The send button asks for confirmation and then sends the reply text
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The text is captured when send is pressed, so edits made while the dialog is
                // open are not what gets sent.
                final String text = mReplyEditText.getText().toString();
                // Words are runs between whitespace; "ok thanks see you" gives 4 and passes, while
                // "ok thanks" gives 2 and shows the too-short alert.
                String[] words = text.split("\\s+");
                if (words.length < 4) {
                    // Text too short
                    showReplyTextTooShort();
                } else {
                    // The negative button gets no listener, so declining only closes the dialog
                    // and the typed text stays in the field.
                    showSendReplyConfirmationAlert(
                        // Positive!
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mCallback.onTextualReplyCreated(text);
                                hideSoftKeyBoard();
                            }
                        }, null);
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The recorder is constructed with both the context and the activity, which are available
        // from this point.
        mAudioRecorder = new AudioRecorder(getContext(), getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recording still running when the view goes, e.g. one started by a tap, is stopped
        // and its file deleted, so the microphone is released.
        if (mAudioRecorder.isRecording()) {
            stopRecording(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener comes from the parent fragment, not the activity; a parent that does
            // not implement it causes a ClassCastException whose message names that parent.
            mCallback = (ReplyComposerListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement ReplyComposerListener");
        }
    }

    // Make the send button visible when there's text on the reply text.
    private void onReplyTextChanged(CharSequence text)
    {
        // Deleting the last character gives length 0 and fades the mic back in; typing the first
        // character fades the send button in and sets the mic GONE once its fade ends.
        if (text.length() > 0) {
            if (!mIsSendButtonVisible) {
                mIsSendButtonVisible = true;
                mSendButton.setAlpha(0f);
                mSendButton.setVisibility(View.VISIBLE);
                mSendButton.animate()
                        .alpha(1f)
                        .setDuration(mShortAnimationDuration)
                        .setListener(null);
                mMicButton.animate()
                        .alpha(0f)
                        .setDuration(mShortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mMicButton.setVisibility(View.GONE);
                            }
                        });
            }
        } else {
            // This branch has no visibility guard, so it repeats the mic fade-in on every change
            // that leaves the field empty.
            mIsSendButtonVisible = false;
            mMicButton.setAlpha(0f);
            mMicButton.setVisibility(View.VISIBLE);
            mMicButton.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);
            mSendButton.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSendButton.setVisibility(View.GONE);
                    }
                });
        }
    }

    /*
        The Mic button is used for tap or hold, and swipe when hold, events.
        When recording starts it's changed for a recording view that has different elements
        and layout, depending on the recording mode.
     */
    private void onMicButtonTouched(MotionEvent motionEvent) {
        // The same LayoutParams object is mutated by MOVE and restored after the hide animation,
        // so both paths work on the live layout of the recording view.
        final FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) mRecordingView.getLayoutParams();

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A press while recording can only be the second tap of tap mode, because hold mode
            // stops on release.
            if (mIsRecording) {
                // When recording is started by a tap, stop the recording,
                // but keep the recording.
                stopRecording(true);
                hideRecordingView(null);
            } else {
                // If the parent refuses, nothing starts and the button-down flag stays false, so
                // the delayed mode switch never runs.
                boolean granted = mCallback.isBeginRecordingGranted();
                if (granted) {
                    beginReplying();
                    // User pressed down the mic button, set flag.
                    mIsRecordingButtonDown = true;

                    // Start the recording asynchronously, then coming back to setup the UI
                    startRecording();
                    // Saved before any MOVE so the original position can be restored after a
                    // swipe.
                    mOriginalRecordingViewLeftMargin = params.leftMargin;
                    mOriginalRecordingViewRightMargin = params.rightMargin;

                    // Example: releasing at 120 ms clears mIsRecordingButtonDown, so at 200 ms tap
                    // mode shows the stop button; still holding at 200 ms gives hold mode with a
                    // vibration and the swipe hint.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If user is still holding down on mic button then she's
                            // doing hold and swipe, otherwise it's a tap
                            if (mIsRecordingButtonDown) {
                                mIsHoldDownRecording = true;
                                // vibrate
                                Vibrator v = (Vibrator) getContext()
                                        .getSystemService(Context.VIBRATOR_SERVICE);
                                if (v != null) {
                                    if (v.hasVibrator()) {
                                        v.vibrate(50);
                                    }
                                }

                                mRecordingViewSwipe.setVisibility(View.VISIBLE);
                                mRecordingViewStop.setVisibility(View.GONE);
                            } else {
                                mIsHoldDownRecording = false;
                                mRecordingViewSwipe.setVisibility(View.GONE);
                                mRecordingViewStop.setVisibility(View.VISIBLE);
                            }
                            // hide the reply_edit_text and show the recording view
                            mRecordingView.setVisibility(View.VISIBLE);
                            mRecordingView.animate()
                                    .alpha(1)
                                    .setDuration(mShortAnimationDuration);
                            mReplyEditText.animate()
                                    .alpha(0)
                                    .setDuration(mShortAnimationDuration)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            mReplyEditText.setVisibility(View.GONE);
                                        }
                                    }).start();
                        }
                    }, 200);
                }
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Move the recording view along with the finger when swiping left
            int motionX = (int) motionEvent.getX();
            // getX is relative to the mic button, so only a finger left of the button's left edge
            // moves the view. Example: right margin 16, left 0, motionX -50 gives right 66 and
            // left -50, shifting the view 50 px left.
            if (motionX < 0) {
                final int NO_MOVEMENT = mOriginalRecordingViewRightMargin;
                params.rightMargin = NO_MOVEMENT - motionX;
                params.leftMargin = mOriginalRecordingViewLeftMargin + motionX;
                mRecordingView.setLayoutParams(params);
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // If user was swiping when recording, handle mic button released
            mIsRecordingButtonDown = false;
            // A release before the 200 ms decision, or a release in tap mode, leaves the recording
            // running.
            if (mIsHoldDownRecording) {
                mIsHoldDownRecording = false;

                // vibrate
                Vibrator v = (Vibrator) getContext()
                        .getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    if (v.hasVibrator()) {
                        v.vibrate(50);
                    }
                }
                // If user swiped to the left off the recording
                // threshold then delete the file,
                // Otherwise keep it to ask the user to send it.
                if (motionEvent.getRawX() < mRecordingView.getWidth() * 0.4) {
                    stopRecording(false);
                } else {
                    stopRecording(true);
                }
                // The margins are reset when the text field's fade-in ends; the recording view
                // fades out over the same duration, so it has already faded when it moves back.
                hideRecordingView(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Reset the recording view position
                            params.leftMargin = mOriginalRecordingViewLeftMargin;
                            params.rightMargin = mOriginalRecordingViewRightMargin;
                            mRecordingView.setLayoutParams(params);
                        }
                });
            }
        }
    }

    // Hide the recording view and show the mReplyEditText,
    // Plus, an optional animator listener for the reply text fade-in
    private void hideRecordingView(Animator.AnimatorListener animatorListener) {
        // The field is made visible before its fade-in so the alpha animation is seen, while the
        // recording view goes GONE only after its fade-out ends.
        mReplyEditText.setVisibility(View.VISIBLE);
        if (animatorListener != null) {
            mReplyEditText.animate()
                    .alpha(1)
                    .setDuration(mShortAnimationDuration)
                    .setListener(animatorListener);
        } else {
            mReplyEditText.animate()
                    .alpha(1)
                    .setDuration(mShortAnimationDuration);
        }
        mRecordingView.animate()
                .alpha(0)
                .setDuration(mShortAnimationDuration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mRecordingView.setVisibility(View.GONE);
                    }
                }).start();
    }
    // Start recording voice, then animate the recording icon and start the chronometer
    private void startRecording() {
        // On success the UI work is posted through mHandler; a missing-permission failure is
        // logged without an alert, and any other failure shows the error dialog.
        mAudioRecorder.startRecording(new Callback() {
            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.e(TAG, "mAudioRecorder.startRecording failed: " + exception.getMessage());
                exception.printStackTrace();
                if (!(exception instanceof AudioRecorder.MissingPermissionsException)) {
                    showAudioRecordingErrorAlert();
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "start recording");
                        // Set only here, so a mic press that arrives before the recorder reports
                        // success is handled as a new start, not as a stop.
                        mIsRecording = true;
                        Animation animFadeInOut = AnimationUtils.
                                loadAnimation(getActivity().getApplicationContext(),
                                        R.anim.cont_fade_in_out);
                        mRecordingIcon.startAnimation(animFadeInOut);
                        // Setting the base to now makes the chronometer count from zero for each
                        // recording.
                        mRecordingChronometer.setBase(SystemClock.elapsedRealtime());
                        mRecordingChronometer.start();
                    }
                });
            }
        }, false);
    }

    // Stop recording; keep the file for sending or discard it
    private void stopRecording(final boolean keep) {
        // Flags, icon animation and chronometer are reset before the recorder is asked to stop,
        // whatever the outcome.
        mIsRecording = false;
        mRecordingIcon.clearAnimation();
        mRecordingChronometer.stop();
        mAudioRecorder.stopRecording(new AudioRecorder.StopRecordingCallback() {
            @Override
            public void onSuccess(final File audioRecordingFile) {
                super.onSuccess(audioRecordingFile);
                if (keep) {
                    Log.i(TAG, "stop recording");
                    // Recordings shorter than 2500 ms are rejected: 1800 ms shows the too-short
                    // alert and deletes the file, while 3000 ms asks for confirmation.
                    if (mAudioRecorder.getRecordingDurationMillis() < 2500) {
                        showReplyTextTooShort();
                        audioRecordingFile.delete();
                    } else {
                        showSendReplyConfirmationAlert(
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // On confirmation the file is handed to the parent and not
                                    // deleted here; declining deletes it.
                                    mCallback.onAudioReplyCreated(audioRecordingFile);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    audioRecordingFile.delete();
                                }
                            });
                    }
                } else {
                    Log.i(TAG, "cancel recording");
                    // Cancelled recordings, from a swipe past the threshold or from onDestroyView,
                    // are deleted without any dialog.
                    audioRecordingFile.delete();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.e(TAG, "mAudioRecorder.stopRecording failed: " + exception.getMessage());
                exception.printStackTrace();
                // A stop failure always shows the error alert, unlike a start failure, which skips
                // it for missing permissions.
                showAudioRecordingErrorAlert();
            }
        }, false);
    }

    /**
     * Information-only alert; its single button has no listener and just closes it.
     */
    private void showAudioRecordingErrorAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.sighted_main_reply_composer_audio_recording_error_title);
        alertDialogBuilder
                .setMessage(R.string.sighted_main_reply_composer_audio_recording_error_body)
                .setPositiveButton(R.string.sighted_main_reply_composer_audio_recording_error_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * A null listener makes that button only close the dialog.
     */
    private void showSendReplyConfirmationAlert(
            DialogInterface.OnClickListener yesListener,
            DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.sighted_main_reply_composer_send_confirmation_alert_title);
        alertDialogBuilder
                .setMessage(R.string.sighted_main_reply_composer_send_confirmation_alert_body)
                .setPositiveButton(
                        R.string.sighted_main_reply_composer_send_confirmation_alert_yes,
                        yesListener)
                .setNegativeButton(
                        R.string.sighted_main_reply_composer_send_confirmation_alert_no,
                        noListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shared by both paths: text with fewer than four words and recordings shorter than 2500 ms.
     */
    private void showReplyTextTooShort() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.sighted_main_reply_composer_too_short_alert_title);
        alertDialogBuilder
                .setMessage(R.string.sighted_main_reply_composer_too_short_alert_body)
                .setPositiveButton(
                        R.string.sighted_main_reply_composer_too_short_alert_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*
    ** Hide the keyboard if it's visible.
     */
    private void hideSoftKeyBoard(){
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only if the input method is accepting text and some view has
        // focus, since the window token comes from the focused view.
        if(imm.isAcceptingText() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /*
    ** Call the container callback only once for begin replying.
     */
    private void beginReplying()
    {
        // The flag is set after the parent is notified, so later taps and mic presses skip the
        // call.
        if (!mHasBegunReplying) {
            mCallback.onBeginReplying();
            mHasBegunReplying = true;
        }
    }
}
