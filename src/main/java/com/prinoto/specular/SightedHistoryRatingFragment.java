/*
 * Shows the reward points and star rating of one Reply, passed in the fragment arguments under the
 * key "reply". onCreateView inflates the layout and caches the points text and star image.
 * onActivityCreated runs after it and fills them in, so both views exist before they are used.
 */
package com.prinoto.specular;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoto.api.Reply;

public class SightedHistoryRatingFragment extends Fragment {

    private TextView mPoints;
    private ImageView mStar;

    private View mRootView;

    public SightedHistoryRatingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sighted_history_rating, container, false);

        mPoints = (TextView) mRootView.findViewById(R.id.sighted_reply_detail_rating_points);
        mStar = (ImageView) mRootView.findViewById(R.id.sighted_reply_detail_rating_star);

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments nothing is filled in, and the views keep whatever the layout defines.
        if (args != null) {
            Reply reply = args.getParcelable("reply");

            // Display reward points

            mPoints.setText("+" + reply.pointsDelta);

            // Awards of 10 or more get the PrinoToColor tint and smaller ones get gray: a
            // pointsDelta of 12 shows "+12" in PrinoToColor, and 5 shows "+5" in gray.
            if (reply.pointsDelta >= 10) {
                mPoints.setTextColor(ContextCompat.getColor(getContext(), R.color.PrinoToColor));
            } else {
                mPoints.setTextColor(ContextCompat.getColor(getContext(), R.color.PrinoToGray));
            }

            // Display rating if there is one

            if (reply.rating == null) {
                // Null means there is no rating. With the later branches, 5 shows star_5, 3 or 4
                // show the silver star, and any other value such as 1 or 2 also hides the star.
                mStar.setVisibility(View.GONE);
            } else if (reply.rating == 5) {
                mStar.setImageResource(R.drawable.star_5);
                mStar.setVisibility(View.VISIBLE);
            } else if (reply.rating == 4 || reply.rating == 3) {
                mStar.setImageResource(R.drawable.star_silver);
                mStar.setVisibility(View.VISIBLE);
            } else {
                mStar.setVisibility(View.GONE);
            }
        }
    }
}
