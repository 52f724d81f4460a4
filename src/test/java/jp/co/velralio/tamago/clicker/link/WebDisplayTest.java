/*
 * Tests of the in-app web display reached by tapping the INFO link "Info A" on pageA, with WebView
 * replaced by the LinkScreens.BrowsingWebView shadow. setUp opens the page, taps the link, keeps
 * the started intent and runs WebDisplayActivity from it, then idles so the first load and the
 * link strip are in place. Views are looked up by resource name, and the WebView is taken as the
 * first child of the content container. A chip is tapped through its title. The toolbar test
 * depends on tapChip having loaded a second URL, so there is history to step through.
 */
package jp.co.velralio.tamago.clicker.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.LinkScreens;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import stubserver.StubServer;

/**
 * The in-app web display opened from an INFO link: the link strip, its chips and the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkScreens.BrowsingWebView.class)
public class WebDisplayTest {

    private StubServer server;
    private Intent started;
    private FragmentActivity web;

    @Before
    public void setUp() {
        Host.newProcess();
        server = StubServer.start(8765);
        ClickerSDK.initializeClicker(RuntimeEnvironment.getApplication());
        Screens.installBrowser();
        Activity page = Screens.openPage(Screens.capture(Screens.stubPage("pageA")));
        LinkScreens.tapLink(page, "Info A");
        // The intent is kept so a test can check which activity it targets.
        started = Screens.nextStarted();
        web = Screens.open(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View view(String id) {
        return web.findViewById(AppUtils.getViewId(web, id));
    }

    private WebView page() {
        // The WebView is expected as the first child of the content container.
        return (WebView) ((ViewGroup) view("zclicker_main_content")).getChildAt(0);
    }

    /**
     * The title text sits two levels below the chip, so the click goes to the background button
     * found from that grandparent; idling then runs the load it triggers.
     */
    private void tapChip(String title) {
        ((View) LinkScreens.findText(view("zclicker_linkLayout"), title).getParent().getParent())
                .findViewById(AppUtils.getViewId(web, "zclicker_backgroundButton")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoLinkOpensWebDisplayWithOneChipPerShareTypeLinkAndAChipOpensItsLinkThere() {
        assertEquals(WebDisplayActivity.class.getName(), started.getComponent().getClassName());
        // The shadow's last loaded URL shows the INFO link's own page was loaded first.
        assertEquals("http://127.0.0.1:8765/info.html", shadowOf(page()).getLastLoadedUrl());
        // Info A, Other A and Short A are INFO links; phone, SMS, mail, clip, external and PDF are not.
        assertEquals(3, ((ViewGroup) view("zclicker_linkLayout")).getChildCount());

        tapChip("Other A");

        // Tapping a chip loads its link in the same WebView rather than starting a new screen.
        assertEquals("http://127.0.0.1:8765/other.html", shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void toolbarStepsBackAndForwardReloadsAndOpensTheActionMenu() {
        tapChip("Other A");

        // Back is enabled only because tapChip put a second page in the history.
        assertTrue(view("zclicker_webLinkBackIcon").isEnabled());
        view("zclicker_webLinkBackIcon").performClick();
        // getUrl is read here instead of the last loaded URL, so the check follows the history
        // step.
        assertEquals("http://127.0.0.1:8765/info.html", page().getUrl());
        view("zclicker_webLinkForwardIcon").performClick();
        assertEquals("http://127.0.0.1:8765/other.html", page().getUrl());
        view("zclicker_webLinkRefreshIcon").performClick();
        // The refresh icon calls reload exactly once.
        assertEquals(1, shadowOf(page()).getReloadInvocations());

        view("zclicker_webLinkActionIcon").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action icon shows the same "ActionDialog" fragment used on the page screen.
        assertNotNull(web.getSupportFragmentManager().findFragmentByTag("ActionDialog"));
    }
}
