/*
 * Asks for confirmation in a dialog before deleting a reply, and tells an optional listener when
 * the deletion request completes. Callers construct it with a context and the reply, may call
 * setListener, then call showAlert. No success or error message is shown, so any feedback or
 * refresh is left to the listener.
 */
package com.prinoto.specular;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.prinoto.api.Callback;
import com.prinoto.api.Reply;

public class DeleteReplyController {

    private Context mContext;
    private Reply mReply;
    private Listener mListener;

    public DeleteReplyController(Context context, Reply reply) {
        mReply = reply;
        mContext = context;
    }

    /**
     * The cancel button has no handler and only dismisses the dialog; the reply is deleted only
     * from the delete button.
     */
    void showAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.delete_reply_alert_title);
        alertDialogBuilder.setMessage(R.string.delete_reply_alert_body);

        // set buttons
        alertDialogBuilder.setNegativeButton(R.string.delete_reply_alert_cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.delete_reply_alert_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mReply.delete(new Callback() {
                    @Override
                    public void onCompletion() {
                        super.onCompletion();
                        // The listener is read when the deletion completes, so one set after
                        // showAlert but before then is still notified.
                        if (mListener != null) {
                            mListener.onCompletion();
                        }
                    }
                });
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onCompletion();
    }
}
