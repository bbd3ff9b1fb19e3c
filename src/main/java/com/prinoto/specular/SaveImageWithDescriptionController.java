/*
 * Lets the user edit a description and then saves the request's image to an album with that
 * description. showAlert shows a dialog with a text field filled with the given description. Save
 * opens a progress dialog and calls Request.saveImageToAlbumWithDescription. The save callbacks
 * post their UI work through a Handler: a toast on success, an error alert on failure, and on
 * completion closing the progress dialog and notifying the optional Listener. Cancel closes the
 * dialog without saving.
 */
package com.prinoto.specular;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.prinoto.api.Callback;
import com.prinoto.api.RemoteLogger;
import com.prinoto.api.Request;

public class SaveImageWithDescriptionController {
    private Context mContext;
    private Request mRequest;
    private String mDescription;
    private Listener mListener;
    /**
     * Bound to the looper of the thread that constructs the controller, so it must be created on
     * the UI thread for the posted toast and dialogs to run there.
     */
    private Handler mHandler = new Handler();

    public SaveImageWithDescriptionController(Context context, Request request, String description) {
        mContext = context;
        mRequest = request;
        mDescription = description;
    }

    public void showAlert() {
        // Description EditText
        final EditText editText = new EditText(mContext);
        editText.setText(mDescription);

        // Alert container (for margins above and below)
        FrameLayout container = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Converts 15 dp to pixels, rounded to the nearest pixel. At density 2.0, 15 * 2 + 0.5 =
        // 30.5 truncates to 30 px; at 1.5, 22.5 + 0.5 = 23 px. The 25 dp top margin is converted
        // the same way.
        params.leftMargin = (int) (15 * mContext.getResources().getDisplayMetrics().density + 0.5f);
        params.rightMargin = params.leftMargin;
        params.topMargin = (int) (25 * mContext.getResources().getDisplayMetrics().density + 0.5f);
        params.bottomMargin = params.topMargin;
        editText.setLayoutParams(params);
        container.addView(editText);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(container);
        alertDialogBuilder.setTitle(R.string.vip_replies_save_alert_title).setMessage(R.string.vip_replies_save_alert_body);

        alertDialogBuilder
                .setPositiveButton(R.string.vip_replies_save_alert_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Progress dialog
                        final ProgressDialog progressDialog = new ProgressDialog(mContext, R.style.AppTheme_Dark_Dialog);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(mContext.getString(R.string.vip_replies_save_alert_saving));
                        progressDialog.show();

                        // The text is read when Save is pressed, so whatever the user typed in the
                        // dialog is saved, not the original mDescription.
                        mRequest.saveImageToAlbumWithDescription(mContext, editText.getText().toString(),
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    super.onSuccess();
                                    // Only the success path writes to the remote log.
                                    RemoteLogger.log("Saved image with description to PrinoTo album");

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, mContext.getString(R.string.vip_replies_save_alert_saved_toast), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    super.onFailure(exception);
                                    // Posted because the failure alert is a dialog and has to be
                                    // built on the handler's thread.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showFailedAlert();
                                        }
                                    });
                                }

                                @Override
                                public void onCompletion() {
                                    super.onCompletion();

                                    // The progress dialog is closed only here, so it stays up
                                    // until the save reports completion. The isShowing check skips
                                    // a dialog that is no longer shown.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }

                                            if (mListener != null) {
                                                mListener.onCompletion();
                                            }
                                        }
                                    });
                                }
                            });
                    }
                })
                .setNegativeButton(R.string.vip_replies_save_alert_cancel, null);

        // create an alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * A title-only error alert whose OK button just closes it.
     */
    private void showFailedAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(R.string.vip_replies_save_error_title);

        alertDialogBuilder.setPositiveButton(R.string.vip_replies_save_error_ok, null);

        // create an alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Optional; while it is null, completion goes unreported.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onCompletion();
    }
}
