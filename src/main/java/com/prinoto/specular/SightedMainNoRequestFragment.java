/*
 * Shows the idle screen used when no request is waiting: a smiley that reacts to where the user
 * touches, and a text that opens TipsAndTricksActivity. onCreateView inflates the layout and
 * caches both views before attaching the handlers, because the handlers use those views. A touch
 * left of the middle shows a mirrored tongue smiley, a touch right of it shows an unmirrored one,
 * and a touch exactly at the middle shows a dead one. Lifting or cancelling the touch restores the
 * happy face.
 */
package com.prinoto.specular;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SightedMainNoRequestFragment
        extends Fragment {

    private static final String TAG = "BS_NoRequestFragment";

    /**
     * Static, so it is shared by all instances: 0 is happy, 1 dead, 2 mirrored tongue and 3
     * tongue. It is set on each image change and reset to 0 on release.
     */
    private static byte smileyImageStatus = 0;
    private ImageView mSmileImageView;
    private TextView mTipsAndTricksTextView;

    private View mRootView;

    public SightedMainNoRequestFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_sighted_main_no_request, container, false);
        mSmileImageView = (ImageView) mRootView.findViewById(R.id.sighted_main_smile_image);
        mTipsAndTricksTextView = (TextView) mRootView.findViewById(R.id.sighted_main_tips_and_tricks_button);

        setupEventHandlers();

        return mRootView;
    }

    private void setupEventHandlers() {

        mRootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mSmileImageView.setImageResource(R.drawable.smiley_happy);
                        smileyImageStatus = 0;
                        break;
                    default:
                        setSpecialSmileImage(
                                // View total width
                                mRootView.getWidth(),
                                // Touch X position in view
                                (int) Math.floor(event.getX())
                        );
                        break;
                }
                // Returning true consumes the down event, so the view keeps receiving the move and
                // up events of the same gesture.
                return true;
            }
        });

        mTipsAndTricksTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TipsAndTricksActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setSpecialSmileImage(int viewWidth, int touchXPosition) {

        // Integer division already truncates: a width of 1080 gives half 540, so x 540 shows the
        // dead smiley, x 200 the mirrored tongue and x 900 the plain tongue.
        int half = (int) Math.floor(viewWidth / 2);

        // Each branch also checks the status, so while a touch stays on one side the image is set
        // only once, not on every move event.
        if (touchXPosition == half && smileyImageStatus != 1) {
            // Middle: Dead smile
            mSmileImageView.setImageResource(R.drawable.smiley_dead);
            smileyImageStatus = 1;
        } else if (touchXPosition < half && smileyImageStatus != 2) {
            // Left: Flipped tongue smile
            mSmileImageView.setImageResource(R.drawable.smiley_tongue);
            // Scale is set in both tongue branches because the same view is reused for the left
            // and right images.
            mSmileImageView.setScaleX(-1);
            smileyImageStatus = 2;
        } else if (touchXPosition > half && smileyImageStatus != 3) {
            // Right: Tongue smile
            mSmileImageView.setImageResource(R.drawable.smiley_tongue);
            mSmileImageView.setScaleX(1);
            smileyImageStatus = 3;
        }
    }
}
