/*
 * Hosts the camera capture screen as a portrait tab and passes input and tab events to the
 * fragment in the zclicker_fragment_cameracapture slot of its layout. Each handler looks that
 * fragment up by view id rather than keeping a reference. Touches go to the fragment first and
 * reach the default Activity handling only when the fragment reports them unused. When the
 * fragment has location seeking on, volume up and down move the location progress on key down and
 * end touch tracking on key up, so each press forms a begin and end pair.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class CameraCaptureActivity extends BaseFragmentActivity {

	@Override
	protected final void onInitContent(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(AppUtils.getLayoutId(this, "zclicker_activity_cameracapture"));
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		CameraCaptureFragment fragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(
				AppUtils.getViewId(this, "zclicker_fragment_cameracapture"));
		// The fragment returns whether it used the event, and only a false result sends the event
		// on to the default Activity handling.
		boolean touchConsumed = fragment.handleTouchEvent(event);

		if (!touchConsumed) {
			return super.onTouchEvent(event);
		} else {
			return touchConsumed;
		}
	}

	@Override
	public final void onTabLeaving() {
		CameraCaptureFragment fragment = (CameraCaptureFragment) getSupportFragmentManager()
				.findFragmentById(AppUtils.getViewId(this, "zclicker_fragment_cameracapture"));

		fragment.hideCameraPreview();
	}

	@Override
	public final void onTabSelected() {
		getSupportFragmentManager().findFragmentById(
				AppUtils.getViewId(this, "zclicker_fragment_cameracapture"));

		CameraCaptureFragment.clearStaticState();
	}

	@Override
	public final boolean canShowRatingDialog() {
		// When the invalid-value flag is on, no rating dialog is allowed.
		if (AppUtils.isInvalidValue(this)) {
			return false;
		}
		final CameraCaptureFragment fragment = (CameraCaptureFragment) getSupportFragmentManager()
				.findFragmentById(AppUtils.getViewId(this, "zclicker_fragment_cameracapture"));

		// Without the fragment no rating dialog is allowed; otherwise the location permission
		// check decides.
		return fragment == null ? false : fragment.checkLocationPermission();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		CameraCaptureFragment fragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(
				AppUtils.getViewId(this, "zclicker_fragment_cameracapture"));

		boolean handled = false;

		// Use the volume keys to move the progress bar if enabled
		if (fragment != null && fragment.isLocationSeekEnabled()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Volume up moves the location progress forward and starts touch tracking, so the
				// press acts like a drag that onKeyUp later ends.
				fragment.incrementLocationProgress();
				fragment.beginTouchTracking();
				handled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				fragment.decrementLocationProgress();
				fragment.beginTouchTracking();
				handled = true;
				break;

			default:
				// Other keys keep their default behaviour even while location seeking is on.
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			// With no fragment or with seeking off, the volume keys fall through to the default
			// handling as well.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		CameraCaptureFragment fragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(
				AppUtils.getViewId(this, "zclicker_fragment_cameracapture"));

		// Use the volume keys to move the progress bar if enabled
		if (fragment != null && fragment.isLocationSeekEnabled()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Fall-through
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Both volume keys end the tracking that onKeyDown began, and returning true marks
				// the release as handled.
				fragment.endTouchTracking();
				return true;

			default:
				return super.onKeyUp(keyCode, event);
			}
		} else {
			// Key releases fall through the same way when there is no fragment or seeking is off.
			return super.onKeyUp(keyCode, event);
		}
	}
}
