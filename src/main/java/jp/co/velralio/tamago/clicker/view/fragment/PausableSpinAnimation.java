/*
 * Spins a view one full turn around its own centre, and lets the spin be paused and resumed
 * without the angle jumping.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

final class PausableSpinAnimation extends RotateAnimation {
    long currentTime;
    private long elapsed = 0;
    final CameraCaptureFragment fragment;
    private boolean paused = false;

    public PausableSpinAnimation(CameraCaptureFragment cameraFragment) {
        // Pivot type 1 is relative to the view itself, so 0.5f, 0.5f puts the pivot at the view's
        // centre.
        super(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
        this.fragment = cameraFragment;
    }

    @Override
    public final boolean getTransformation(long currentTime, Transformation transformation) {
        this.currentTime = currentTime;
        // While paused, keep moving the start time so the rotation stays where it stopped.
        if (this.paused) {
            setStartTime(currentTime - this.elapsed);
        }
        return super.getTransformation(currentTime, transformation);
    }

    public final void pause() {
        if (!this.paused) {
            // elapsed is how far into the current turn the spin has gone; for example, a start of
            // 1000 ms and a last frame at 1400 ms give 400, and later frames set the start to now
            // minus 400, which holds the angle.
            this.elapsed = this.currentTime - getStartTime();
            this.paused = true;
        }
    }

    public final void resume() {
        if (this.paused) {
            this.paused = false;
        }
    }
}
