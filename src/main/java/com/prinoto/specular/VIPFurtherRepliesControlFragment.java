/*
 * Shows one request's further-replies switch and keeps it in step with the request's status:
 * checked means the status is OK. The request comes from the parcelable "request" argument, which
 * is read in onActivityCreated after onCreateView has created the switch, and the first sync
 * happens there. A switch change that differs from the status calls receiveFurtherReplies. Checked
 * asks the request to reopen and unchecked marks it solved. Each callback posts a re-sync through
 * the handler, so the switch ends on whatever status the request then holds.
 */
package com.prinoto.specular;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.prinoto.api.APIError;
import com.prinoto.api.Request;
import com.prinoto.api.RequestStatus;

public class VIPFurtherRepliesControlFragment extends Fragment {

    private static String TAG = "BS_furtherRepliesControl";

    /**
     * Bound to the looper of the thread that constructs the fragment; API callbacks post through
     * it so the switch is changed on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until onActivityCreated reads the arguments; the switch listener and
     * receiveFurtherReplies both dereference it.
     */
    private Request mRequest;

    private SwitchCompat mSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_vip_further_replies_control, container, false);

        mSwitch = (SwitchCompat) rootView.findViewById(R.id.vip_further_replies_control_switch);

        // This listener also fires when updateFurtherRepliesView changes the checked state, not
        // only on user taps. That change matches mRequest.status, so only a change away from the
        // status calls the server.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: the status is OK and the user unchecks, so false != true and
                // markAsSolved is called; the later re-sync sets the switch to match the status,
                // so the check is false and no call is made.
                if (isChecked != (mRequest.status == RequestStatus.OK)) {
                    receiveFurtherReplies(isChecked);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // extract request from the fragment arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            mRequest = arguments.getParcelable("request");
        } else {
            Log.e(TAG, "VIPFurtherRepliesControlFragment started without arguments");
        }
        if (mRequest == null) {
            Log.e(TAG, "cannot find 'request' within the fragment arguments");
        } else {
            updateFurtherRepliesView();
        }
    }

    private void updateFurtherRepliesView() {
        // Checked only when the status is OK; any other status, including one left by a refused
        // reopen, leaves the switch unchecked.
        mSwitch.setChecked(mRequest.status == RequestStatus.OK);
    }

    /**
     * Passing true reopens the request through unMarkAsSolved, and false closes it through
     * markAsSolved; the result shows only through the later re-sync of the switch, not through a
     * return value.
     */
    public void receiveFurtherReplies(boolean receive) {
        if (receive) {
            mRequest.unMarkAsSolved(new Request.SolvedCallback() {
                @Override
                public void onSuccess(final RequestStatus newStatus) {
                    super.onSuccess(newStatus);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The server may refuse to reopen the request. The alert explains
                            // this (unless the fragment has left its screen meanwhile), and the
                            // re-sync below sets the switch from mRequest.status.
                            if (newStatus != RequestStatus.OK && getContext() != null) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                                alertDialogBuilder.setTitle(R.string.vip_further_replies_impossible_alert_title);
                                alertDialogBuilder.setMessage(R.string.vip_further_replies_impossible_alert_body);
                                alertDialogBuilder.setPositiveButton(R.string.vip_further_replies_impossible_alert_ok, null);

                                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                            updateFurtherRepliesView();
                        }
                    });
                }

                @Override
                public void onFailure(APIError error) {
                    super.onFailure(error);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed reopen resets the switch from the status the request still
                            // holds.
                            updateFurtherRepliesView();
                        }
                    });
                }
            });
        } else {
            mRequest.markAsSolved(new Request.SolvedCallback() {
                @Override
                public void onCompletion() {
                    // Closing re-syncs on completion, whatever the outcome, and shows no alert.
                    super.onCompletion();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateFurtherRepliesView();
                        }
                    });
                }
            });
        }

    }

    /**
     * Reads the switch, not mRequest.status, so between a tap and the server's answer it reflects
     * what the user chose.
     */
    public boolean willReceiveFurtherReplies() {
        return mSwitch.isChecked();
    }

}
