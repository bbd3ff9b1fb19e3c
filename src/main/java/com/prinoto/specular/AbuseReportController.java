/*
 * Asks the user for a reason and reports abuse on a Request or a Reply, whichever one the
 * constructor was given. showAlert builds a dialog around a text field with margins. Its send
 * button shows a progress dialog and passes the trimmed text and a single Callback to reportAbuse.
 * The callback posts all of its UI work to a main-looper Handler, so the dialogs and toasts run on
 * the main thread whichever thread the callback arrives on. Failure shows an error alert, success
 * shows a toast, and completion closes the progress dialog and notifies the optional Listener.
 */
package com.prinoto.specular;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.prinoto.api.APIError;
import com.prinoto.api.APIErrorID;
import com.prinoto.api.Callback;
import com.prinoto.api.Reply;
import com.prinoto.api.Request;

public class AbuseReportController {

    private Context mContext;
    private Request mRequest;
    private Reply mReply;
    private Listener mListener;
    /**
     * Bound to the main looper, so runnables posted from the API callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Only mRequest is set here and mReply stays null, so sending reports only on the request.
     */
    public AbuseReportController(Context context, Request request) {
        mRequest = request;
        mContext = context;
    }

    public AbuseReportController(Context context, Reply reply) {
        mReply = reply;
        mContext = context;
    }

    public void showAlert() {
        final EditText editText = new EditText(mContext);
        FrameLayout container = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 15 dp to pixels, rounding to the nearest pixel. With density 2.0, 15 * 2.0 +
        // 0.5 = 30.5 is cast to 30. With density 1.5, 22.5 + 0.5 gives 23.
        params.leftMargin = (int) (15 * mContext.getResources().getDisplayMetrics().density + 0.5f);
        params.rightMargin = params.leftMargin;
        // The same conversion for 25 dp: density 2.0 gives 50 px above and below the field.
        params.topMargin = (int) (25 * mContext.getResources().getDisplayMetrics().density + 0.5f);
        params.bottomMargin = params.topMargin;
        editText.setLayoutParams(params);
        // The field is wrapped in a FrameLayout so its margins are honored by a parent; the dialog
        // receives the container, not the field.
        container.addView(editText);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(container);
        alertDialogBuilder.setTitle(R.string.report_abuse_alert_title);
        alertDialogBuilder.setMessage(R.string.report_abuse_alert_body);

        alertDialogBuilder
                .setPositiveButton(R.string.report_abuse_alert_send,
                        new DialogInterface.OnClickListener() {
                            // Runs when Send is tapped. The text is read here, at tap time, so it
                            // reflects what the user typed.
                            public void onClick(DialogInterface dialog, int id) {

                                //show the progress dialog
                                final ProgressDialog progressDialog =
                                        new ProgressDialog(mContext, R.style.AppTheme_Dark_Dialog);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setMessage(mContext.getString(R.string.report_abuse_sending));
                                progressDialog.show();

                                // This one callback serves whichever target is reported below.
                                // Each of its methods calls super first and then posts its UI step
                                // to the handler.
                                Callback reportCallback = new Callback() {
                                    @Override
                                    public void onFailure(final APIError error) {
                                        super.onFailure(error);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showReportAbuseFailedAlert(error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        super.onSuccess();
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, mContext.getString(R.string.abuse_reported_toast), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCompletion() {
                                        super.onCompletion();
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The progress dialog is dismissed only if it is
                                                // still showing, so a dialog that is already gone is
                                                // left alone.
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                // mListener is read when the runnable runs, so a
                                                // listener set after showAlert is still notified.
                                                if (mListener != null) {
                                                    mListener.onCompletion();
                                                }
                                            }
                                        });
                                    }
                                };
                                // Each constructor sets only one of these two fields, so a single
                                // report is sent. An empty field is sent as an empty string.
                                if (mRequest != null) {
                                    mRequest.reportAbuse(editText.getText().toString().trim(), reportCallback);
                                }
                                if (mReply != null) {
                                    mReply.reportAbuse(editText.getText().toString().trim(), reportCallback);
                                }
                            }
                        })
                .setNegativeButton(R.string.report_abuse_alert_cancel, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Expects a non-null error, because its id is read directly. The already-reported id gets its
     * own title, body and button; every other id shares the generic error texts.
     */
    private void showReportAbuseFailedAlert(APIError error) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        if (error.id == APIErrorID.APIErrorAbuseAlreadyReported) {
            alertDialogBuilder.setTitle(R.string.sighted_main_request_report_abuse_already_reported_error_alert_title);
            alertDialogBuilder.setMessage(R.string.sighted_main_request_report_abuse_already_reported_error_alert_body);
            alertDialogBuilder.setPositiveButton(R.string.sighted_main_request_report_abuse_already_reported_error_alert_ok, null);
        } else {
            alertDialogBuilder.setTitle(R.string.sighted_main_request_report_abuse_error_alert_title);
            alertDialogBuilder.setMessage(R.string.sighted_main_request_report_abuse_error_alert_body);
            alertDialogBuilder.setPositiveButton(R.string.sighted_main_request_report_abuse_error_alert_ok, null);
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called on the main thread once a report finishes, after either the success toast or the
     * failure alert has been posted.
     */
    public interface Listener {
        void onCompletion();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

}
