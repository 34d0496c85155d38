/*
 * Sends every touch on its view to a GestureDetector and maps the results to abstract callbacks. A
 * single tap calls onTap. A fling is classed by its larger axis of movement and must pass both the
 * distance and the speed thresholds before it calls exactly one swipe callback.
 */
package com.jalvanor.scanner.control.ui.filter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a view into a tap or a swipe in one of four directions.
 */
public abstract class OutsideTouchListener implements View.OnTouchListener {
    /**
     * Minimum travel in pixels along the main axis for a fling to count as a swipe.
     */
    private static final int SWIPE_DISTANCE = 100;
    /**
     * Minimum fling speed in pixels per second along the main axis.
     */
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public OutsideTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes onTouch consume ACTION_DOWN, without which the view would
                // not receive the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // The axis with more movement wins, and a tie counts as vertical. E.g. dx = -150,
                // dy = 40 at 300 px/s is a left swipe, while dx = 80 fails the 100-pixel distance
                // and is ignored.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dy > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onTap();

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public abstract void onSwipeUp();

    public abstract void onSwipeDown();
}
