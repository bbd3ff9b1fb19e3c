/*
 * Shows one request to a sighted user and turns the user's answer into a reply or another ending.
 * In onActivityCreated it reads the "request" parcelable from the arguments, records a start time
 * and places a request view and a reply composer as child fragments. The composer calls back
 * through ReplyComposerListener: it asks whether recording may begin, then hands over a text or an
 * audio file, which is sent as a reply together with the time elapsed since the start. A sent
 * reply leads to a politeness rating dialog. Rating, skipping, reporting, blocking, send errors
 * and revocation end in didFinishHandlingRequest, which hands the request back to the activity;
 * network and controller callbacks mostly post their UI work to mHandler.
 */
package com.prinoto.specular;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prinoto.api.Callback;
import com.prinoto.api.MediaUpload;
import com.prinoto.api.RemoteLogger;
import com.prinoto.api.Reply;
import com.prinoto.api.Request;

import java.io.File;

/**
 * The hosting activity must implement Listener, because onAttach casts it, and it receives the
 * request whenever handling ends.
 */
public class SightedMainRequestFragment
        extends Fragment
        implements SightedMainReplyComposerFragment.ReplyComposerListener
{
    private static final String TAG = "BS_RequestFragment";

    private View mRootView;

    /**
     * Created with the looper of the thread that constructs the fragment; the callbacks below post
     * their dialog and listener work through it instead of running it on the thread that delivered
     * the callback.
     */
    private Handler mHandler =
            new Handler();

    /**
     * Created together with this fragment but added to the layout only in onActivityCreated, and
     * only when a request was found in the arguments.
     */
    private SightedRequestFragment mRequestFragment =
            new SightedRequestFragment();

    private SightedMainReplyComposerFragment mReplyComposerFragment =
            new SightedMainReplyComposerFragment();

    /**
     * Replaced by a new dialog on every send, so dismissSendingReplyProgressDialog always acts on
     * the most recent one.
     */
    private ProgressDialog mReplySendingProgressDialog;

    /**
     * Called once handling ends, whatever the way it ended, so the activity can move on from this
     * request.
     */
    public interface Listener {
        void didFinishHandlingRequest(Request request);
    }
    private Listener mListener;
    private Request mRequest;
    /**
     * Wall-clock milliseconds at which the request was shown; each reply sends the elapsed time
     * cast to int, e.g. shown at 1,000,000 and replied at 1,045,500 gives 45500.
     */
    private long mStartTime;

    /**
     * Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
     * called for the menu.
     */
    public SightedMainRequestFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the two container ids used for the child
        // fragments must exist in this layout.
        mRootView = inflater.inflate(R.layout.fragment_sighted_main_request, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments =
                getArguments();

        // Missing arguments or a missing "request" entry are only logged: mRequest stays null and
        // no child fragment is added, so the screen stays empty.
        if (arguments != null) {
            mRequest =
                    arguments.getParcelable("request");
        } else {
            Log.e(TAG, "SightedMainRequestFragment started without arguments");
        }

        if (mRequest == null) {
            Log.e(TAG, "cannot find 'request' within the activity arguments");
        } else {
            // The timer starts here, when the request is actually placed on screen, not when the
            // fragment is constructed.
            mStartTime = System.currentTimeMillis();

            // The same bundle is passed on, so the request view finds the request under the same
            // "request" key.
            mRequestFragment.setArguments(arguments);
            // commitAllowingStateLoss commits even after state has been saved; such a transaction
            // may be missing when the activity is restored. Replace drops a child that a
            // recreation restored, so the new one is not shown beside it.
            this.getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.sighted_main_request_container,
                            mRequestFragment)
                    .commitAllowingStateLoss();

            // The composer gets no arguments; it talks back to this fragment through
            // ReplyComposerListener instead.
            this.getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.sighted_main_reply_composer_container,
                            mReplyComposerFragment)
                    .commitAllowingStateLoss();

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is taken from getActivity(); a failed cast is rethrown with a message
            // naming the context that lacks the interface.
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SightedMainRequestFragment.Listener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the request's audio when the fragment pauses, so playback does not go on while the
        // screen is not in front.
        if (mRequestFragment != null) {
            mRequestFragment.requestMessageFragment.stopPlayback();
        }
    }


    /*****************************************************************/
    /* Popup menu
     ****************************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item ids in this menu are the cases handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_sighted_main_request, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case acts on its item and breaks, after which the result still comes from super, so
        // this method never reports an item as consumed by itself.
        switch (item.getItemId()) {

            case R.id.sighted_main_request_popup_menu_skip_extended: {
                showSkipRequestAlert();
                break;
            }

            case R.id.sighted_main_request_popup_menu_report: {
                // Reporting ends the request only once the controller reports completion, and the
                // finish is posted to the handler.
                AbuseReportController ar = new AbuseReportController(getContext(), mRequest);
                ar.setListener(new AbuseReportController.Listener() {
                    @Override
                    public void onCompletion() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                didFinishHandlingRequest();
                            }
                        });
                    }
                });
                ar.showAlert();
                break;
            }

            case R.id.sighted_main_request_popup_menu_block: {
                // Blocks the author of the current request; like the report, completion ends the
                // request through the handler.
                BlockUserController bu = new BlockUserController(this.getContext(), mRequest.author);
                bu.setListener(new BlockUserController.Listener() {
                    @Override
                    public void onCompletion() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                didFinishHandlingRequest();
                            }
                        });
                    }
                });
                bu.showAlert();
                break;
            }

            case R.id.sighted_main_request_popup_menu_info: {
                // Opens the info screen with the request under the same "request" key this
                // fragment reads.
                Intent intent =
                        new Intent(this.getActivity(), SightedRequestInfoActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("request", mRequest);
                intent.putExtras(extras);
                this.startActivity(intent);
                break;
            }

            default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }


    /*****************************************************************/
    /* Interface with SightedMainReplyComposerFragment
    /*****************************************************************/

    @Override
    public boolean isBeginRecordingGranted() {
        // Playback is stopped first in every case. The checks run in order: an unplayed message
        // highlights the play button; otherwise unseen pages show an alert; only when both pass is
        // true returned. Example: message played but page 2 of 3 unseen gives the alert and false.
        boolean result = false;

        // Stop the playback if a recording is requested.
        //
        mRequestFragment.requestMessageFragment.stopPlayback();

        if (
            // Checks if the audio of the request has been
            // listened by the sighted.
            //
            !mRequestFragment.requestMessageFragment.hasMessageBeenRead())
        {
            mRequestFragment.requestMessageFragment.highlightPlayButton();
        } else

        if (
            // Checks if all pages of the request have been
            // visualized by the sighted.
            //
            !mRequestFragment.imagesPager.haveAllPagesBeenSeen())
        {
            showLookAllPicturesAlert();

            RemoteLogger.log("Not all pages of request have been seen. Showing alert.");
        } else
            result = true;

        return result;
    }

    @Override
    public void onTextualReplyCreated(String text) {

        // The dialog is shown before sending and dismissed from onCompletion, which is posted
        // separately from the success or error handling.
        showSendingReplyProgressDialog();

        // A text reply passes a null media id, with the elapsed time since the request was shown.
        mRequest.reply(null, text, (int)(System.currentTimeMillis()-mStartTime), new Request.ReplyCreationCallback(){
            @Override
            public void onSuccess(final Reply reply) {
                super.onSuccess(reply);

                // On success the rating dialog is opened through the handler; on failure the error
                // alert, whose OK button ends the request.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAfterReplySent(reply);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        showSendingReplyErrorAlert();
                    }
                });
            }

            @Override
            public void onCompletion() {
                super.onCompletion();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissSendingReplyProgressDialog();
                    }
                });
            }
        });
    }

    @Override
    public void onAudioReplyCreated(final File audio) {
        // Sending takes two stages: the audio file is uploaded first, and only its returned upload
        // id is sent with the reply.
        showSendingReplyProgressDialog();

        // The file is uploaded with the MIME type "audio/mp4"; the reply is sent only from inside
        // this upload's success callback.
        MediaUpload.uploadAudio(audio, "audio/mp4", new MediaUpload.MediaUploadCallback() {
            @Override
            public void onSuccess(Integer mediaUploadID) {
                super.onSuccess(mediaUploadID);

                Log.i(TAG, "Uploaded reply audio with ID: " + mediaUploadID + "\n" + "now sending request");
                
                // An audio reply passes the upload id and a null text, the reverse of the text
                // reply.
                mRequest.reply(mediaUploadID, null, (int) (System.currentTimeMillis() - mStartTime), new Request.ReplyCreationCallback() {
                    @Override
                    public void onSuccess(final Reply reply) {
                        super.onSuccess(reply);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onAfterReplySent(reply);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        super.onFailure(exception);

                        mHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                showSendingReplyErrorAlert();
                            }
                        });
                    }

                    @Override
                    public void onCompletion() {
                        super.onCompletion();

                        // Deletes the audio file.
                        //
                        audio.delete();

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissSendingReplyProgressDialog();
                            }
                        });
                    }
                });
            }

            // If the upload fails, no reply is sent: the progress dialog is dismissed and the same
            // error alert as for a failed reply is shown.
            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissSendingReplyProgressDialog();
                        showSendingReplyErrorAlert();
                    }
                });
            }
        });
    }

    @Override
    public void onBeginReplying() {
        // Tells the server that replying has begun, with no callback, so its result is not
        // observed here.
        mRequest.beginReplying(null);
    }

    private void showSendingReplyProgressDialog() {
        // Built with the dark dialog style and indeterminate, as the send time is not known.
        mReplySendingProgressDialog =
                new ProgressDialog(this.getContext(), R.style.AppTheme_Dark_Dialog);

        mReplySendingProgressDialog
                .setIndeterminate(true);

        mReplySendingProgressDialog
                .setMessage(getString(R.string.sighted_main_reply_composer_sending_reply));

        mReplySendingProgressDialog
                .show();
    }

    private void dismissSendingReplyProgressDialog() {
        // The isShowing check means a dialog that is already closed is left alone.
        if (mReplySendingProgressDialog.isShowing()) {
            mReplySendingProgressDialog.dismiss();
        }
    }

    private void onAfterReplySent(Reply reply) {
        // Uses the fragment manager this fragment belongs to, not the child manager, so the rating
        // dialog is shown at the level of the activity.
        FragmentManager fm =
                getFragmentManager();

        PolitenessRatingFragment dialogFragment =
                new PolitenessRatingFragment();

        // Both dismissal and rating end the request; a rating is first sent with a null callback,
        // so its outcome does not delay the finish.
        dialogFragment.setListener(new PolitenessRatingFragment.PolitenessRatingFragmentListener() {
            @Override
            public void onDismissed() {
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        didFinishHandlingRequest();
                    }
                });
            }

            @Override
            public void onRated(int rating) {
                mRequest.ratePoliteness(rating, null);

                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        didFinishHandlingRequest();
                    }
                });
            }

        });

        // Showing the dialog can throw; the error is logged locally and remotely instead of
        // crashing, and the request ends as a dismissed rating would end it.
        try {
            dialogFragment.show(fm, "PolitenessRatingFragment");
        } catch (Exception e) {
            Log.e(TAG, "Impossible to show the politeness rating dialog");

            e.printStackTrace();
            RemoteLogger.error(e, "Impossible to show the politeness rating dialog");
            didFinishHandlingRequest();
        }
    }


    /*****************************************************************/
    /* Output callbacks
     ****************************************************************/

    private void didFinishHandlingRequest() {
        // Every ending path of this fragment arrives here; without a listener the request is just
        // logged as finished.
        Log.i(TAG, "Finished handling the current request");

        if (mListener != null) {
            mListener.didFinishHandlingRequest(mRequest);
        }
    }


    /*****************************************************************/
    /* Alerts
     ****************************************************************/

    private void showSendingReplyErrorAlert() {
        // The alert's only button ends the request, so a failed send moves on rather than offering
        // a retry here.
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this.getActivity());

        alertDialogBuilder.setTitle(R.string.sighted_main_sending_reply_error_alert_title);
        alertDialogBuilder.setMessage(R.string.sighted_main_sending_reply_error_alert_body);
        alertDialogBuilder.setPositiveButton(
                R.string.sighted_main_sending_reply_error_alert_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        didFinishHandlingRequest();
                    }
                });

        alertDialogBuilder.create().show();
    }

    private void showSkipRequestAlert() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this.getActivity());

        alertDialogBuilder.setTitle(R.string.sighted_main_skip_request_alert_title);
        alertDialogBuilder.setMessage(R.string.sighted_main_skip_request_alert_body);

        // Cancel has no listener and just closes the alert, leaving the request on screen.
        alertDialogBuilder.setNegativeButton(
                R.string.sighted_main_skip_request_alert_cancel,
                null);

        alertDialogBuilder.setPositiveButton(
                R.string.sighted_main_skip_request_alert_skip,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A failed skip shows its own alert and still ends the request, so both
                        // outcomes leave this request behind.
                        mRequest.skip(new Callback(){
                            @Override
                            public void onFailure(Exception exception) {
                                super.onFailure(exception);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSkipRequestFailedAlert();
                                        didFinishHandlingRequest();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                super.onSuccess();
                                // Unlike the other callbacks, success ends the request directly in
                                // the callback instead of posting it to the handler.
                                didFinishHandlingRequest();
                            }
                        });
                    }
                });

        alertDialogBuilder.create().show();
    }

    private void showSkipRequestFailedAlert() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this.getActivity());

        alertDialogBuilder.setTitle(R.string.sighted_main_skip_request_error_alert_title);
        alertDialogBuilder.setMessage(R.string.sighted_main_skip_request_error_alert_body);
        alertDialogBuilder.setPositiveButton(
                R.string.sighted_main_skip_request_error_alert_ok,
                null);
        alertDialogBuilder.create().show();
    }

    private void showRevokedRequestAlert() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this.getActivity());

        alertDialogBuilder.setTitle(R.string.sighted_main_request_no_longer_available_alert_title);
        alertDialogBuilder.setMessage(R.string.sighted_main_request_no_longer_available_alert_body);
        alertDialogBuilder.setPositiveButton(
                R.string.sighted_main_request_no_longer_available_alert_ok,
                null);
        alertDialogBuilder.create().show();
    }

    private void showLookAllPicturesAlert() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this.getActivity());

        alertDialogBuilder.setTitle(R.string.sighted_main_request_look_all_pictures_alert_title);
        // The alert body is formatted with the number of image URLs of the request.
        alertDialogBuilder.setMessage(
                this.getString(
                R.string.sighted_main_request_look_all_pictures_alert_body,
                        mRequest.getImagesURLs().size()));

        alertDialogBuilder.setPositiveButton(
                R.string.sighted_main_request_look_all_pictures_alert_ok,
                null);

        alertDialogBuilder.create().show();
    }


    /*****************************************************************/
    /* Interface with the hosting activity
     ****************************************************************/

    public void onRevoke() {
        // The alert is shown and the request ends at once, without waiting for the user to press
        // OK.
        showRevokedRequestAlert();
        didFinishHandlingRequest();
    }

    public Request getRequest() {
        // Null when the fragment was started without a usable "request" argument.
        return mRequest;
    }


}
