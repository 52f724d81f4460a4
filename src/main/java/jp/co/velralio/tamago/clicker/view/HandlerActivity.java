/*
 * Short lived entry activity for a VIEW intent that carries a custom URL. It parses the URL into
 * launch parameters, stores them through AppUtils, decides whether the splash screen must open,
 * and finishes within the same onCreate. While it runs it shows the splash layout and calls
 * ActivityTracker.begin, and MainTabsActivity calls ActivityTracker.end in its onResume. The
 * stored RVS status decides both whether a link opens the splash and what value the first launch
 * flag gets.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import jp.co.velralio.tamago.clicker.rvscheck.RvsState;
import jp.co.velralio.tamago.clicker.rvscheck.RvsStatus;
import jp.co.velralio.tamago.clicker.util.ActivityTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.CustomUrlParser;

public final class HandlerActivity extends Activity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppUtils.getStyleId(this, "zclicker_DefaultTheme"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AppUtils.getLayoutId(this, "zclicker_activity_splash"));

        ActivityTracker.begin();

        final Intent launchIntent = getIntent();

        final String launchAction = launchIntent.getAction();
        // A launch replayed from the recent apps list carries this flag, and the check below uses
        // it so that an old link does not apply its parameters again.
        final boolean launchedFromHistory = (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        boolean openSplash = false;

        final Uri data = launchIntent.getData();
        final String url = data.toString();

        // Launch parameters are only applied for a VIEW intent that was not relaunched from history
        final Map<String, String> res = CustomUrlParser.parseServerUrl(HandlerActivity.this, url);
        if (res != null && Intent.ACTION_VIEW.equals(launchAction) && !launchedFromHistory) {

            final String rvsServer = res.get("rvsServer");
            final String screen = res.get("screen");
            final String caller = res.get("caller");
            final String backBtn = res.get("backButtonTitle");
            // Boolean.valueOf gives false for a missing key and for any text other than "true" in
            // any letter case.
            final boolean invalidValue = Boolean.valueOf(res.get("isInvalidValue"));

            // All five values are written before the checks below, so they are kept even when the
            // splash does not open.
            AppUtils.setRvsServer(HandlerActivity.this, rvsServer);
            AppUtils.setScreen(HandlerActivity.this, screen);
            AppUtils.setCaller(HandlerActivity.this, caller);
            AppUtils.setBackButtonTitle(HandlerActivity.this, backBtn);
            AppUtils.setInvalidValue(HandlerActivity.this, invalidValue);

            // For example, a link with screen=camera and no caller reaches the RVS check and opens
            // the splash only when no RVS status is stored yet.
            if (!AppUtils.isClickerDisabled(HandlerActivity.this)) {
                // Nothing to do when neither a screen nor a caller is given
                if (((screen == null) || screen.isEmpty()) && ((caller == null) || caller.isEmpty())) {
                    openSplash = false;
                } else if (RvsState.NOT_SET == RvsStatus.getInstance().loadStatus(HandlerActivity.this)) {
                    // No RVS status has been stored yet
                    openSplash = true;
                } else {
                    openSplash = false;
                }
            } else {
                // While Clicker is disabled the parameters are still stored, but a link never
                // opens the splash.
                openSplash = false;
            }
        }

        boolean allowCustomizeClicker;
        if (!isTaskRoot()) {
            // Another activity is below this one: allow only once an RVS status is known
            allowCustomizeClicker = (RvsState.NOT_SET != RvsStatus.getInstance().loadStatus(HandlerActivity.this));
        } else {
            allowCustomizeClicker = true;
        }
        // As task root the flag is always true; when another activity lies below, it becomes true
        // only once an RVS status is stored.
        AppUtils.setFirstLaunch(this, allowCustomizeClicker);

        // The splash opens when this activity started a fresh task or when a link needs it.
        // CLEAR_TOP closes any activities above a splash instance that is already in the task.
        if (isTaskRoot() || openSplash) {
            final Intent i = new Intent(HandlerActivity.this, SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        // finish is always called, so this activity never stays on the back stack.
        finish();
    }
}
