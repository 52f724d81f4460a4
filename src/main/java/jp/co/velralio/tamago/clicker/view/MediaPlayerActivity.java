/*
 * Shows the media player layout and, unlike the screens locked to portrait, lets the full sensor
 * rotate it to any of the four orientations.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class MediaPlayerActivity extends BaseFragmentActivity {

	@Override
	protected final void onInitContent(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setContentView(AppUtils.getLayoutId(this, "zclicker_activity_mediaplayer"));
	}
}
