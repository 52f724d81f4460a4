/*
 * Locks the screen to portrait and inflates the page display layout; any content beyond that comes
 * from what the layout declares.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class PageDisplayActivity extends BaseFragmentActivity {

	@Override
	protected final void onInitContent(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(AppUtils.getLayoutId(this, "zclicker_activity_pagedisplay"));
	}
}
