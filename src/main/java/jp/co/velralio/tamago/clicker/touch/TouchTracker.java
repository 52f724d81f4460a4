/*
 * Follows one touch from down to up, recording the down point and the last two move positions.
 * Callers can read where the finger is and how far it moved vertically in the latest step.
 * handleEvent must receive the gesture's events in order; up and cancel clear the state, and a
 * second down while active is ignored.
 */
package jp.co.velralio.tamago.clicker.touch;

import android.view.MotionEvent;

/**
 * Tracks a single touch gesture from down to up.
 */
public final class TouchTracker {

    boolean active = false;
    boolean moved = false;
    /**
     * Holds the action index of the down event, and move events are tracked only when their index
     * matches it.
     */
    int pointerId;
    int downX;
    int downY;
    int prevX;
    int prevY;
    int lastX;
    int lastY;
    boolean tapped = false;

    public TouchTracker() {
        reset();
    }

    /**
     * Clear the tracking state.
     */
    public void reset() {
        // Coordinates are kept, so the getters still return the last gesture's values after a
        // reset.
        active = false;
        moved = false;
        tapped = false;
    }

    /**
     * Update the tracking state from a touch event.
     * @return true if the event was handled.
     */
    public boolean handleEvent(final MotionEvent event) {
        if (event == null) {
            return false;
        }
        // ACTION_MASK strips the pointer index bits; pointer-down and pointer-up from extra
        // fingers fall through and return false.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                reset();
                return true;
            case MotionEvent.ACTION_DOWN:
                if (!active) {
                    active = true;
                    moved = false;
                    tapped = false;
                    pointerId = event.getActionIndex();
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    prevX = downX;
                    prevY = downY;
                    lastX = downX;
                    lastY = downY;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (active && pointerId == event.getActionIndex()) {
                    moved = true;
                    // The previous point is the last move's position, so getDeltaY measures only
                    // the latest step.
                    prevX = lastX;
                    prevY = lastY;
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return false;
    }

    public boolean isActive() {
        return active;
    }

    public int getDownX() {
        return downX;
    }

    public int getLastX() {
        return lastX;
    }

    public int getLastY() {
        return lastY;
    }

    /**
     * @return vertical distance moved by the last move event.
     */
    public int getDeltaY() {
        // Positive when the finger moved up; for example, a move from y 300 to 280 gives 20.
        return prevY - lastY;
    }

}
