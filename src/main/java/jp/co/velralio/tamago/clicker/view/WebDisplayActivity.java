/*
 * Hosts a web display fragment with a links fragment wired to it, and switches the window between
 * a windowed layout (title bar and toolbar shown) and fullscreen (both hidden, with a button to
 * come back). Back navigation, from either the back key or finishScreen, steps back through the
 * web view's history first and closes the screen only when there is no page left to return to.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;
import jp.co.velralio.tamago.clicker.view.fragment.WebLinksFragment;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class WebDisplayActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Web displays always start in window mode.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The same flag pair that setFullscreen(false) applies, so a new screen starts in the
        // windowed state, before the base class runs onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        customTitleBar = false;
        super.onCreate(savedInstanceState);

        // Each lookup is null-checked, so a layout without the header or either button is skipped
        // instead of failing.
        View headerView = findViewById(AppUtils.getViewId(this, "zclicker_webTitleBarLayout"));
        if (null != headerView) {
            Button returnBtn = (Button) headerView.findViewById(AppUtils.getViewId(this, "zclicker_returnButton"));
            if (null != returnBtn) {
                returnBtn.setOnClickListener(this);
            }
            ImageButton imageButtonFullscreen = (ImageButton) headerView.findViewById(AppUtils.getViewId(this, "zclicker_imageButtonFullscreen"));
            if (null != imageButtonFullscreen) {
                imageButtonFullscreen.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // IDs are resolved by name on every click. The unfullscreen button only gets this listener
        // inside setFullscreen(true), so that branch can only be reached after fullscreen has been
        // entered. Any other view, such as the return button, falls through to the base handler.
        if (v.getId() == AppUtils.getViewId(this, "zclicker_imageButtonFullscreen")) {
            setFullscreen(true);
        } else if (v.getId() == AppUtils.getViewId(this, "zclicker_imageButtonUnfullscreen")) {
            setFullscreen(false);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onInitContent(Bundle savedInstanceState) {
        // Allow rotation with the full sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        setTheme(AppUtils.getStyleId(this, "zclicker_WebDisplayActivityTheme"));
        setContentView(AppUtils.getLayoutId(this, "zclicker_activity_webdisplay"));
        WebDisplayFragment webDisplay = (WebDisplayFragment) getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(this, "zclicker_fragment_webdisplay"));
        WebLinksFragment webLinks = (WebLinksFragment) getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(this, "zclicker_fragment_webLinks"));
        // Both casts are used without null checks, so the layout must declare both fragments. The
        // link lets the links fragment act on the display fragment.
        webLinks.setDisplayFragment(webDisplay);
    }

    @Override
    public void finishScreen() {
        WebDisplayFragment webDisplay = (WebDisplayFragment) getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(this, "zclicker_fragment_webdisplay"));

        // With a history of page A then page B, the first call goes back to A; the next call finds
        // no history and finishes the activity.
        if (webDisplay.webView.canGoBack()) {
            webDisplay.webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        WebDisplayFragment webDisplay = (WebDisplayFragment) getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(this, "zclicker_fragment_webdisplay"));
        // Starts as true so that a back press spent on web history is reported as consumed. Other
        // keys, or back with no history, get the base class result.
        handled = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webDisplay.webView.canGoBack())) {
            webDisplay.webView.goBack();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Does nothing if the header or the title view is missing from the current layout.
     */
    public void setTitleText(String title) {
        View headerView = findViewById(AppUtils.getViewId(this, "zclicker_webTitleBarLayout"));
        if (null != headerView) {
            TextView titleText = (TextView) headerView.findViewById(AppUtils.getViewId(this, "zclicker_titleText"));
            if (null != titleText) {
                titleText.setText(title);
            }
        }
    }

    /**
     * Private method to set the web display mode
     * @param fullscreen is true for setting full screen
     */
    private void setFullscreen(boolean fullscreen) {

        View titleBar = findViewById(AppUtils.getViewId(this, "zclicker_webTitleBarLayout"));
        View webToolBar = findViewById(AppUtils.getViewId(this, "zclicker_webDisplayToolbar"));
        View returnToNonFullscreen = findViewById(AppUtils.getViewId(this, "zclicker_imageButtonUnfullscreen"));
        // Fullscreen hides both bars and shows the unfullscreen button. Clearing
        // FLAG_FORCE_NOT_FULLSCREEN before adding FLAG_FULLSCREEN keeps the two flags from being
        // set together.
        if (fullscreen) {
            // Set full screen mode
            if (null != titleBar) {
                titleBar.setVisibility(View.GONE);
            }
            if (null != webToolBar) {
                webToolBar.setVisibility(View.GONE);
            }
            // button to return to non-full screen is needed only in full screen mode.
            if (null != returnToNonFullscreen) {
                returnToNonFullscreen.setVisibility(View.VISIBLE);
                returnToNonFullscreen.setOnClickListener(this);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            // Restore normal mode view
            if (null != titleBar) {
                titleBar.setVisibility(View.VISIBLE);
            }
            if (null != webToolBar) {
                webToolBar.setVisibility(View.VISIBLE);
            }
            if (null != returnToNonFullscreen) {
                returnToNonFullscreen.setVisibility(View.GONE);
            }
            // The reverse swap of the fullscreen branch. It returns the window to the flag state
            // that onCreate set up.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }
}
