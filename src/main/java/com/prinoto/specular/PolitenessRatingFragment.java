/*
 * Shows a rating dialog with three clickable views and reports the choice to a listener set
 * through setListener. onCreateDialog wraps the inflated layout in an AlertDialog. Tapping bad,
 * fair or good calls onRated with 1, 2 or 3 and then dismisses the dialog, while the positive
 * button calls onDismissed.
 */
package com.prinoto.specular;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * A dialog letting the user rate politeness as bad, fair or good.
 */

public class PolitenessRatingFragment extends DialogFragment {

    private View                        mRootView;

    private View mBad;
    private View mFair;
    private View mGood;

    /**
     * Null until setListener is called. With no listener, the rating views do nothing and the
     * dialog stays open, because dismiss runs only inside the null check.
     */
    private PolitenessRatingFragmentListener mListener;

    public void setListener(PolitenessRatingFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // AlertDialog buttons close the dialog on their own, so onDismissed only notifies the
        // listener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sighted_main_politeness_title)
                .setPositiveButton(R.string.sighted_main_politeness_dismiss,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (mListener != null) {
                                    mListener.onDismissed();
                                }
                            }
                        }
                );

        mRootView = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_politeness_rating, null, false);
        // Called by hand with a null saved state, because this view is inflated here for the
        // AlertDialog and not returned from onCreateView.
        onViewCreated(mRootView, null);

        dialogBuilder.setView(mRootView);

        mBad = mRootView.findViewById(R.id.sighted_main_politeness_bad);
        mFair = mRootView.findViewById(R.id.sighted_main_politeness_fair);
        mGood = mRootView.findViewById(R.id.sighted_main_politeness_good);

        mBad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRated(1);
                    dismiss();
                }
            }
        });

        mFair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRated(2);
                    dismiss();
                }
            }
        });

        mGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRated(3);
                    dismiss();
                }
            }
        });

        return dialogBuilder.create();
    }

    /**
     * The host implements this to learn whether the user rated (1 bad, 2 fair, 3 good) or pressed
     * the dismiss button.
     */
    public interface PolitenessRatingFragmentListener {
        public void onDismissed();
        public void onRated(int rating);
    }
}
