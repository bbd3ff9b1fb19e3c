/*
 * Asks for confirmation in a dialog before blocking another user, then has the logged user block
 * them and reports the outcome in a second dialog. A caller builds it with a context and the user
 * to block, may call setListener, then calls showAlert; every dialog uses the context given here.
 * The listener, if set, is told when the block request completes, whatever its outcome. It is read
 * only at that moment, so it can be set any time before then.
 */
package com.prinoto.specular;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.prinoto.api.PrinoTo;
import com.prinoto.api.Callback;
import com.prinoto.api.User;

public class BlockUserController {

    private Context mContext;
    private User mUser;
    private Listener mListener;

    /**
     * Shared API entry point; its logged user both chooses the alert wording and performs the
     * block.
     */
    private PrinoTo mPrinoTo = PrinoTo.getInstance();

    public BlockUserController(Context context, User blockedUser) {
        mUser = blockedUser;
        mContext = context;
    }

    /**
     * Requires a logged user, since loggedUser is read both here and again when the block is
     * confirmed. The cancel button has no handler and only closes the dialog.
     */
    void showAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.block_user_alert_title);
        // Sighted and non-sighted logged users get different body strings, each formatted with the
        // blocked user's first name.
        if (mPrinoTo.auth.loggedUser.isTypeSighted()) {
            alertDialogBuilder.setMessage(mContext.getString(R.string.block_user_alert_body_sighted, mUser.firstName));
        } else {
            alertDialogBuilder.setMessage(mContext.getString(R.string.block_user_alert_body_vip, mUser.firstName));
        }

        // set buttons
        alertDialogBuilder.setNegativeButton(R.string.block_user_alert_no, null);
        alertDialogBuilder.setPositiveButton(R.string.block_user_alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Success shows a confirmation dialog and failure an error dialog. onCompletion
                // only forwards to the listener, so the caller is notified without needing to know
                // which outcome it was.
                mPrinoTo.auth.loggedUser.blockUser(mUser, new Callback() {
                    @Override
                    public void onFailure(Exception exception) {
                        super.onFailure(exception);
                        showErrorBlockingUserAlert();
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        showUserBlockedAlert();
                    }

                    @Override
                    public void onCompletion() {
                        super.onCompletion();
                        if (mListener != null) { mListener.onCompletion(); }
                    }
                });
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    private void showUserBlockedAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.block_user_blocked_alert_title);
        alertDialogBuilder.setMessage(R.string.block_user_blocked_alert_body);
        // set buttons
        alertDialogBuilder.setPositiveButton(R.string.block_user_blocked_alert_ok, null);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    private void showErrorBlockingUserAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.block_user_generic_error_alert_title);
        alertDialogBuilder.setMessage(R.string.block_user_generic_error_alert_body);
        // set buttons
        alertDialogBuilder.setPositiveButton(R.string.block_user_generic_error_alert_ok, null);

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
