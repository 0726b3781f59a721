/*
 * Gesture listener whose only override reports every touch-down as handled by returning true from
 * onDown.
 */
package hr.ellelix.florappc.mainActivity;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture detection for the screen
 */

class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

}
