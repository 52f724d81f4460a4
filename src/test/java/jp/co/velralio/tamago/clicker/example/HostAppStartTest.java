/*
 * Launches HostActivity with a stub server running on port 8765 and follows the intents it starts.
 * The first screen must be the splash activity, and the next the main tab activity showing its
 * camera tab. Each screen's class name, plus the current tab and its child activity, is printed as
 * it opens.
 */
package jp.co.velralio.tamago.clicker.example;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import stubserver.StubServer;

/**
 * The README's start: the example host app starts the SDK; prints the screens that open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class HostAppStartTest {

    private StubServer server;

    @Before
    public void setUp() {
        Host.newProcess();
        // Port 8765 is the port used by HostActivity's check URL. tearDown stops the server, so
        // the next test can start it on the same port.
        server = StubServer.start(8765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startReachesTheMainTabs() {
        // setup runs the activity's create, start and resume steps, so its onCreate starts the SDK
        // here.
        Robolectric.buildActivity(HostActivity.class).setup();

        Activity splash = Screens.open(Screens.nextStarted());
        System.out.println("screen: " + splash.getClass().getSimpleName());
        assertEquals(SplashActivity.class, splash.getClass());

        // The second started intent must open the tab activity, whose current tab tag is expected
        // to be camera.
        TabActivity tabs = Screens.open(Screens.nextStarted());
        System.out.println("screen: " + tabs.getClass().getSimpleName() + ", tab: "
                + tabs.getTabHost().getCurrentTabTag() + " ("
                + tabs.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName() + ")");
        assertEquals(MainTabsActivity.class, tabs.getClass());
        assertEquals("camera", tabs.getTabHost().getCurrentTabTag());
    }
}
