/*
 * Animates a view so it zooms toward a given point and then back out, in two 500 ms phases, with
 * fill-after keeping the last frame on screen.
 */
package jp.co.velralio.tamago.clicker.view.animation;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Zoom animation to the specified point.
 */
public final class PointZoomAnimation extends AnimationSet {

    /**
     * Constructor.
     * @param targetRect Target view's rect
     * @param targetPoint Position of animation
     */
    public PointZoomAnimation(Rect targetRect, Point targetPoint) {
        super(true);
        setDuration(500L);
        setInterpolator(new AccelerateInterpolator());
        setFillAfter(true);
        // These are offsets from the view's exact center to the target point. For example, a point
        // 150 px right of center gives distX 150, and the second phase then moves by -100.
        float distX = targetPoint.x - targetRect.exactCenterX();
        float distY = targetPoint.y - targetRect.exactCenterY();
        // zoom in
        addAnimation(new ScaleAnimation(
                1.0f, 1.5f, 1.0f, 1.5f, targetRect.width()/2, targetRect.height()/2));
        addAnimation(new TranslateAnimation(
                0, distX, 0, distY));
        // zoom out
        ScaleAnimation scaleAnim = new ScaleAnimation(
                1.0f, 1.0f/1.5f, 1.0f, 1.0f/1.5f, targetRect.width()/2, targetRect.height()/2);
        // The zoom-out starts when the first phase ends, and scaling by 1/1.5 after 1.5 brings the
        // combined scale back to 1.0.
        scaleAnim.setStartOffset(500L);
        addAnimation(scaleAnim);
        TranslateAnimation translateAnim = new TranslateAnimation(
                0, -distX/1.5f, 0, -distY/1.5f);
        translateAnim.setStartOffset(500L);
        addAnimation(translateAnim);
    }

}
