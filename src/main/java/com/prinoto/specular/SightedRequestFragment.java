package com.prinoto.specular;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.prinoto.api.Request;

import me.relex.circleindicator.CircleIndicator;

/**
 * Used within a parent activity to show a visual request inline within an activity
 */

public class SightedRequestFragment extends Fragment {
    private static final String TAG = "BS_SightedRequestFrag";
    public MultiTouchViewPager imagesPager;
    private View mImagesContainer, mRootView;
    private CircleIndicator mPageIndicator;
    public SightedMessageFragment requestMessageFragment;
    private Request mRequest;

    public SightedRequestFragment() {
        // Created in the constructor so the host activity can set its listener before this
        // fragment is attached.
        requestMessageFragment = new SightedMessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sighted_request,
                container, false);
        mImagesContainer = mRootView.findViewById(R.id.sighted_request_images_container);
        mPageIndicator = (CircleIndicator) mRootView.findViewById(R.id.sighted_request_page_indicator);
        imagesPager = (MultiTouchViewPager) mRootView.findViewById(R.id.sighted_request_multitouch_view_pager);

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Extract request from fragment arguments
        Bundle args = getArguments();
        if (args != null) {
            mRequest = args.getParcelable("request");
        } else {
            Log.e(TAG, "SightedRequestFragment has no arguments");
        }

        if (mRequest == null) {
            Log.e(TAG, "Cannot find a request to show inside SightedRequestFragment");
        } else {
            // Setup images pager adapter
            SightedMainRequestImagesPagerAdapter adapter = new SightedMainRequestImagesPagerAdapter(mRequest.getImagesURLs(), getActivity());
            imagesPager.setAdapter(adapter);
            imagesPager.setListener(new MultiTouchViewPager.Listener() {
                @Override
                public void onTap() {
                    // Tapping the images closes the soft keyboard if it is open.
                    hideSoftKeyBoard();
                }
            });
            mPageIndicator.setViewPager(imagesPager);

            // Add the textual or vocal request UI, unless it was added for an earlier view of this
            // fragment: the child fragment manager then brings back its view by itself.
            if (!requestMessageFragment.isAdded()) {
                requestMessageFragment.setArguments(args);
                // The message fragment is a child fragment, in a container inside this fragment's
                // layout, which onCreateView has already inflated. Replace drops a message
                // fragment that a recreation restored, so only this one, which the host listens
                // to, is shown.
                getChildFragmentManager().beginTransaction().replace(R.id.sighted_request_question_container, requestMessageFragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the request's audio when this fragment pauses. stopPlayback does nothing unless it
        // is playing.
        requestMessageFragment.stopPlayback();

    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText() && getActivity().getCurrentFocus() != null) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
}
