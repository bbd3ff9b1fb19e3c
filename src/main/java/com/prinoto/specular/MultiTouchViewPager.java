package com.prinoto.specular;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * ViewPager that reports quick taps to a listener. It also lets multi-finger gestures reach the
 * pager even while a child has blocked interception.
 */
public class MultiTouchViewPager extends ViewPager {
    private static final String TAG = "BS_MultiTouchViewPager";

    private long startClickTime;
    private float startClickX;
    private float startClickY;

    private Listener mListener;

    private int previousPagePosition = -1;
    private boolean mIsDisallowIntercept = false;
    private ArrayList<Integer> mSeenLocations = new ArrayList<>();

    public MultiTouchViewPager(Context context) {
        super(context);
    }

    public MultiTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The stored flag lets dispatchTouchEvent tell whether a child currently blocks interception.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Keep track of the setting
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startClickTime = Calendar.getInstance().getTimeInMillis();
            startClickX = ev.getX();
            startClickY = ev.getY();
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
            // A press released within 200 ms counts as a tap only if the finger stayed within the
            // touch slop, so a fast flick does not fire onTap.
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (clickDuration < 200 && Math.abs(ev.getX() - startClickX) < touchSlop
                    && Math.abs(ev.getY() - startClickY) < touchSlop) {
				/* Click */
                if (mListener != null) {
                    mListener.onTap();
                }
            }
        }

        // Interception is lifted for this single event only. The call through this class's
        // override on the next line sets the stored flag back to true as well.
        if (ev.getPointerCount()>1 && mIsDisallowIntercept) {
            // Multi-touch detected, enable touch to this view for all descendents and handle it
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            // ..then disable touch for all descendants
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            // Single-finger swipe, handle it normally
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Records each page position that has been scrolled to.
     */
    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // previousPagePosition starts at -1, so the first callback always records a position.
        if (previousPagePosition != position) {
            Log.d(TAG, "Scrolled to position " + position + "/" + (getAdapter().getCount() - 1));
            if (!mSeenLocations.contains(position)) {
                mSeenLocations.add(position);

                if (haveAllPagesBeenSeen()) {
                    Log.d(TAG, "All positions have been seen");
                }
            }

            previousPagePosition = position;
        }
    }

    public void setListener (Listener listener) {
        mListener = listener;
    }

    /**
     * Return if all pages in ViewPager have been swiped to.
     * return
     *      true if all pages have been seen
     */
    public boolean haveAllPagesBeenSeen() {
        // Compares counts only. Positions are never removed from the seen list, and a null adapter
        // would throw here.
        return mSeenLocations.size() == getAdapter().getCount();
    }

    public interface Listener {
        public void onTap();
    }
}
