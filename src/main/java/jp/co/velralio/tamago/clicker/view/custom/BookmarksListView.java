/*
 * Adds swipe-to-delete to a list of bookmark rows. While no swipe is open, onInterceptTouchEvent
 * records the touch-down point and, on each move, lets startSwipe look for a row swiped sideways;
 * that row gets its delete button slid in, its name narrowed and its action button faded, and
 * becomes swipedView. While a swipe is open, touches inside the delete button go through to the
 * row, and any other touch calls updateSwipeState to reverse those changes. Row parts are found by
 * view ids looked up by name through AppUtils.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;
import jp.co.velralio.tamago.clicker.util.AppUtils;

public final class BookmarksListView extends ListView {
    
    /**
     * True from a detected swipe until updateSwipeState; it decides which branch
     * onInterceptTouchEvent takes.
     */
    boolean swipeActive = false;
    /**
     * Set on ACTION_DOWN outside a swipe, in this list's coordinates; startSwipe reads it, so a
     * move must follow a recorded down.
     */
    Point touchDownPoint;
    View swipedView = null; 
    
    public BookmarksListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BookmarksListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksListView(Context context) {
        super(context);
    }

    /**
     * Requires swipedView to be set by an earlier swipe. Undoes startSwipe: the delete button
     * slides out by its own width or, without animation, is hidden at once; the name's right
     * margin returns to the action button width; the action button is shown and, when animating,
     * fades in over 250 ms.
     */
    public final void updateSwipeState(boolean animate) {
        swipeActive = false;
        
        View v = swipedView;
        
        final View deleteButton = v.findViewById(AppUtils.getViewId(getContext(),
                "zclicker_deleteButton"));
        final View bookmarkName = v.findViewById(AppUtils.getViewId(getContext(),
                "zclicker_bookmarkName"));
        final View actionButton = v.findViewById(AppUtils.getViewId(getContext(),
                "zclicker_actionButton"));
        
        if(deleteButton!=null) {
            if(animate) {
                // animate sliding the button right
                TranslateAnimation anim = new TranslateAnimation(0, deleteButton.getWidth(), 0, 0);
                anim.setDuration(250L);
                HideOnAnimationEnd listener = new HideOnAnimationEnd(this);
                listener.setTarget(deleteButton);
                anim.setAnimationListener(listener);
                // The old animation's listener is detached before cancelling so no end callback
                // from the cancelled animation reaches the button once the new one starts.
                if(deleteButton.getAnimation()!=null) {
                    deleteButton.getAnimation().setAnimationListener(null);
                    deleteButton.getAnimation().cancel();
                }
                deleteButton.clearAnimation();
                
                deleteButton.startAnimation(anim);
            }
            else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }
        
        if(bookmarkName!=null) {
            Resources resources = getContext().getResources();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookmarkName.getLayoutParams();
            layoutParams.rightMargin = resources.getDimensionPixelSize(AppUtils.getDimenId(
                    getContext(),
                    "zclicker_bookmarks_action_button_width" ));
            bookmarkName.setLayoutParams(layoutParams);
        }
        
        if(actionButton!=null) {
            actionButton.setVisibility(View.VISIBLE);
            
            if(animate) {
                // animate reveal the button
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(250L);
                if(actionButton.getAnimation()!=null) {
                    actionButton.getAnimation().setAnimationListener(null);
                    actionButton.getAnimation().cancel();
                }
                actionButton.clearAnimation();
                
                actionButton.startAnimation(anim);
            }
        }
    }
    
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean swipeDetected = false;
        boolean interceptResult = true;
        
        if(swipeActive) {
            if(swipedView==null) {
                
            }
            else {
                final View deleteButton = swipedView.findViewById(AppUtils.getViewId(getContext(),
                        "zclicker_deleteButton"));
                if(deleteButton!=null) {
                    // The button's rectangle in this list's coordinates, as the event's.
                    Rect scaledRect = new Rect(0, 0, deleteButton.getWidth(), deleteButton.getHeight());
                    offsetDescendantRectToMyCoords(deleteButton, scaledRect);
                    if(scaledRect.contains((int)ev.getX(), (int) ev.getY())) {
                        // if touch when delete button visible and within its region, ignore the event to let it be processed
                        interceptResult = super.onInterceptTouchEvent(ev);
                        return interceptResult;
                    }
                }
            }
            
            // Any touch outside the delete button, whatever its action, closes the swipe and is
            // intercepted, so the row below does not receive it.
            updateSwipeState(true);
        }
        else {
            // ACTION_MASK strips the pointer index bits so multi-touch variants match their base
            // action.
            switch(ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownPoint = new Point((int)ev.getX(), (int)ev.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    swipeDetected = startSwipe(ev);
                    break;
            }
            
            // When a swipe starts, true is returned without asking ListView, so the list takes the
            // gesture from the row.
            if(swipeDetected==false) {
                interceptResult = super.onInterceptTouchEvent(ev);
            }
        }
        
        return interceptResult;
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Scans the visible children for the row whose bounds hold both the down point and the current
     * point, after more than 48 pixels of horizontal travel; vertical travel is not checked. Down
     * at x 300 and a move to x 240 is 60 pixels and starts a swipe, while x 260 (40) does not.
     * Only the first matching row is used.
     */
    private boolean startSwipe(MotionEvent ev) {
        boolean interceptResult = false;
        
        for(int i=0; i<getChildCount(); i++) {
            final View v = getChildAt(i);
            if(v!=null) {
                // get touch region
                Rect scaledRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                
                // check if within bound and movement direction
                boolean activateSwipeDownDetected = scaledRect.contains(touchDownPoint.x, touchDownPoint.y);
                boolean activateSwipeMoveDetected = scaledRect.contains((int) ev.getX(), (int) ev.getY());
                boolean directionIsSwipeRelevant = Math.abs(touchDownPoint.x - ev.getX()) > 48.0F;
                
                if(activateSwipeDownDetected && activateSwipeMoveDetected && directionIsSwipeRelevant) {
                    // load components
                    swipeActive = true;
                    final View deleteButton = v.findViewById(AppUtils.getViewId(getContext(),
                            "zclicker_deleteButton"));
                    final View bookmarkName = v.findViewById(AppUtils.getViewId(getContext(),
                            "zclicker_bookmarkName"));
                    final View actionButton = v.findViewById(AppUtils.getViewId(getContext(),
                            "zclicker_actionButton"));

                    // show delete button with animation
                    if(deleteButton!=null) {
                        // Made visible first, then moved in from one button width to the right to
                        // its place over 250 ms.
                        deleteButton.setVisibility(View.VISIBLE);
                        TranslateAnimation anim = new TranslateAnimation(deleteButton.getWidth(), 0, 0, 0);
                        anim.setDuration(250L);
                        
                        if(deleteButton.getAnimation()!=null) {
                            deleteButton.getAnimation().setAnimationListener(null);
                            deleteButton.getAnimation().cancel();
                        }
                        deleteButton.clearAnimation();
                        
                        deleteButton.startAnimation(anim);
                    }
                    
                    // move bookmark title
                    if(bookmarkName!=null) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bookmarkName.getLayoutParams();
                        // The name's right edge now stops at the delete button instead of the
                        // action button.
                        layoutParams.rightMargin = deleteButton.getWidth();
                        bookmarkName.setLayoutParams(layoutParams);
                    }
                    
                    // hide action button with animation
                    if(actionButton!=null) {
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(250L);
                        // The fade ends with a HideOnAnimationEnd listener aimed at the action
                        // button; updateSwipeState sets it visible again.
                        HideOnAnimationEnd listener = new HideOnAnimationEnd(this);
                        listener.setTarget(actionButton);
                        anim.setAnimationListener(listener);
                        
                        if(actionButton.getAnimation()!=null) {
                            actionButton.getAnimation().setAnimationListener(null);
                            actionButton.getAnimation().cancel();
                        }
                        actionButton.clearAnimation();
                        
                        actionButton.startAnimation(anim);
                    }
                    
                    // Kept for updateSwipeState and for hit-testing the delete button on later
                    // touches.
                    swipedView = v;
                    interceptResult = true;
                    break;
                }
            }
        }
        
        return interceptResult;
    }

}
