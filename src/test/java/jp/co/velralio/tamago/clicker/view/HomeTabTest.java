/*
 * Drives the home tab inside the tab host, with the stub serving HOME on loopback and TabsHost
 * switching the network. showsPage fires the web view's success callbacks by hand, because
 * Robolectric's WebView fetches nothing. It then requires the failed layout gone, the loading
 * layout hidden, the web view visible and HOME as the last loaded URL. showsFailed requires the
 * failed layout shown over an invisible web view.
 */
package jp.co.velralio.tamago.clicker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.host.TabsHost;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import stubserver.StubServer;

/** Home tab: the HomeURL page in its web view, the failed layout, retry and the external button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class HomeTabTest {

    // Compared with the web view's last loaded URL, so it must be the address the app loads; 8765
    // is the port setUp starts the stub on.
    private static final String HOME = "http://127.0.0.1:8765/home.html";

    private StubServer server;
    private TabActivity tabs;
    // Set by each test before view() is used, since view() looks views up in it.
    private HomeActivity home;

    @Before
    public void setUp() {
        Host.newProcess();
        server = StubServer.start(8765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends View> T view(String name) {
        // The generic return lets callers assign to WebView or View without a cast; a wrong type
        // fails with ClassCastException at the assignment.
        return home.findViewById(AppUtils.getViewId(home, name));
    }

    /** The loaded page arrives (the web view's callbacks); the page is shown, not the failed layout. */
    private boolean showsPage() {
        WebView web = view("zclicker_webViewHome");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        return view("zclicker_layoutFailedToLoad").getVisibility() == View.GONE
                && view("zclicker_layoutLoadingHomeWeb").getVisibility() != View.VISIBLE
                && web.getVisibility() == View.VISIBLE && HOME.equals(shadowOf(web).getLastLoadedUrl());
    }

    private boolean showsFailed() {
        // The web view is expected to be INVISIBLE, not GONE, while the failed layout is shown.
        return view("zclicker_layoutFailedToLoad").getVisibility() == View.VISIBLE
                && view("zclicker_webViewHome").getVisibility() == View.INVISIBLE;
    }

    @Test
    public void homeTabShowsLoopbackPageFailsOfflineAndRetryLoadsIt() throws Exception {
        tabs = Screens.startToTabs();
        home = Screens.tapTab(tabs, "home");
        assertTrue(showsPage());
        // A direct request confirms that the stub itself serves the page; the stub's generated
        // body carries the path.
        HttpURLConnection c = (HttpURLConnection) new URL(HOME).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("home.html"));
        }

        TabsHost.network(false);
        Screens.tapTab(tabs, "home"); // a tap on the current tab reloads it
        assertTrue(showsFailed());

        TabsHost.network(true);
        view("zclicker_buttonRetryHomeWeb").performClick();
        // Retrying after the network returns loads HOME again.
        assertTrue(showsPage());
    }

    @Test
    public void offlineStartRetriesOnReturnToTheTabAndLoadErrorShowsFailedLayout() {
        TabsHost.network(false);
        tabs = Screens.startToTabs();
        home = Screens.tapTab(tabs, "home");
        assertTrue(showsFailed());
        TabsHost.network(true);
        // Leaving the tab and coming back, with the network restored, is what retries the load
        // here.
        Screens.tapTab(tabs, "camera");
        Screens.tapTab(tabs, "home");
        assertTrue(showsPage());

        WebView web = view("zclicker_webViewHome");
        // The error is raised on the client directly, to reach the failed layout from an already
        // loaded page.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", HOME);
        assertTrue(showsFailed());
    }

    @Test
    public void linksStayInsideWhenAllowedAndOpenExternalAsksThenViews() {
        tabs = Screens.startToTabs();
        home = Screens.tapTab(tabs, "home");
        WebView web = view("zclicker_webViewHome");
        // False means the web view loads this same-host link itself instead of handing it out.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://127.0.0.1:8765/other.html"));

        view("zclicker_imageButtonOpenInIconHomeWeb").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog starts a view intent for HOME.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HOME, view.getDataString());
    }
}
