/*
 * Uses the settings screen inside the tab host and checks each setting by its effect elsewhere.
 * Rows are tapped one by one, and the single intent each one starts is checked for
 * WebDisplayActivity and its address. The check boxes are judged three ways: by a separately built
 * PageDisplayActivity, by sound or vibration when the camera fragment gets a loaded page, and by
 * GpsLocator's status. The last test builds SettingsActivity alone, so that it can pause and
 * resume it around a change in location providers and set the support field before tapping.
 */
package jp.co.velralio.tamago.clicker.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.location.GpsLocator;
import jp.co.velralio.tamago.clicker.location.LocationPermissionStatus;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.sound.SoundManager;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;
import stubserver.StubServer;

/** Settings tab: rows open their pages; check boxes decide what the reading screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class SettingsTabTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        Host.newProcess();
        server = StubServer.start(8765);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Static and typed on Activity so that both helpers work on any screen; the id is resolved by
    // name at run time.
    private static View view(android.app.Activity activity, String name) {
        return activity.findViewById(AppUtils.getViewId(activity, name));
    }

    // Taps the row and returns the intent that the tap started.
    private static Intent tapRow(android.app.Activity settings, String row) {
        view(settings, row).performClick();
        return Screens.nextStarted();
    }

    @Test
    public void eachRowOpensItsPage() throws Exception {
        TabActivity tabs = Screens.startToTabs();
        SettingsActivity settings = Screens.tapTab(tabs, "settings");
        // Pairs of row id and expected data string; the version info row is the only one pointing
        // at a bundled raw file.
        String[][] rows = { { "zclicker_tableRowFaq", "http://127.0.0.1:8765/faq.html" },
                { "zclicker_tableRowContactSupport", "http://127.0.0.1:8765/support.html" },
                { "zclicker_tableRowAbout", "http://127.0.0.1:8765/about.html" },
                { "zclicker_tableRowManual", "http://127.0.0.1:8765/manual.html" },
                { "zclicker_tableRowLegal", "http://127.0.0.1:8765/legal.html" },
                { "zclicker_tableRowVersionInfo", "file:///android_res/raw/zclicker_versioninfo.html" } };
        for (String[] row : rows) {
            Intent page = tapRow(settings, row[0]);
            assertEquals(WebDisplayActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(row[1], page.getDataString());
            // Only http rows are fetched, since the file address has no server behind it; only the
            // status code is read.
            if (row[1].startsWith("http:")) { // served by the stub on loopback
                assertEquals(200, ((HttpURLConnection) new URL(row[1]).openConnection()).getResponseCode());
            }
        }
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The label must end with the versionName that the package manager reports for the
        // installed package.
        assertTrue(((TextView) view(settings, "zclicker_versionLabel")).getText().toString()
                .endsWith(versionName));
    }

    @Test
    public void checkBoxesDecideLinkAutoOpenCaptureSoundAndGps() {
        TabActivity tabs = Screens.startToTabs();
        SettingsActivity settings = Screens.tapTab(tabs, "settings");
        Screens.installBrowser();
        Page page = Screens.parsedStubPage("pageB");
        // Cutting the first hotspot down to one link gives auto-open a single target; the page is
        // then saved so that PageDisplayActivity can load it by dbPageId.
        page.getHotspots().get(0).getLinks().remove(1); // a single link
        assertTrue(PageHelper.savePage(app, page));
        Intent display = new Intent(app, PageDisplayActivity.class).putExtra("dbPageId", page.getId());

        // Auto-open starts on, so the first tap turns it off.
        view(settings, "zclicker_checkBoxAutoOpenLinks").performClick(); // off
        Robolectric.buildActivity(PageDisplayActivity.class, display).setup();
        // The condition holds at once, so this returns after one check; no started activity
        // afterwards means no link was opened.
        Screens.waitUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
        view(settings, "zclicker_checkBoxAutoOpenLinks").performClick(); // on
        Robolectric.buildActivity(PageDisplayActivity.class, display).setup();
        // With auto-open back on, the one remaining link is started.
        assertEquals("http://127.0.0.1:8765/support.html", Screens.nextStarted().getDataString());

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Read by reflection so that its shadow can report which raw ids were played.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        int success = AppUtils.getRawId(app, "zclicker_success");
        CameraCaptureActivity camera = Screens.tapTab(tabs, "camera");
        CameraCaptureFragment capture = (CameraCaptureFragment) camera.getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(camera, "zclicker_fragment_cameracapture"));
        // Calls the fragment's callback directly with a parsed page, without a search.
        capture.onPageLoaded(Screens.parsedStubPage("pageB")); // sounds on by default
        assertTrue(shadowOf(pool).wasResourcePlayed(success));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        // Cleared so that the earlier play cannot satisfy the next check.
        shadowOf(pool).clearPlayed();
        Screens.tapTab(tabs, "settings");
        // The tab is shown again, but the tap goes to the earlier settings reference.
        view(settings, "zclicker_checkBoxSounds").performClick(); // off
        capture.onPageLoaded(Screens.parsedStubPage("pageA"));
        assertFalse(shadowOf(pool).wasResourcePlayed(success));
        // With sounds off there is no success sound and a 400 ms vibration instead, where the
        // sound-on capture had 0 ms.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        view(settings, "zclicker_checkBoxGpsSettings").performClick(); // on
        // The check box sets the status directly: on gives authorized, off gives unauthorized.
        assertEquals(LocationPermissionStatus.STATUS_AUTHORIZED, GpsLocator.getGpsStatus(app));
        view(settings, "zclicker_checkBoxGpsSettings").performClick(); // off
        assertEquals(LocationPermissionStatus.STATUS_UNAUTHORIZED, GpsLocator.getGpsStatus(app));
    }

    @Test
    public void gpsRowFollowsLocationServicesAndSupportNotAUrlIsMailed() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // With both providers off, the GPS row is disabled.
        assertFalse(view(settings, "zclicker_checkBoxGpsSettings").isEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Enabling the network provider alone is enough, and the row follows the change only after
        // pause and resume.
        controller.pause().resume();
        assertTrue(view(settings, "zclicker_checkBoxGpsSettings").isEnabled());

        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(AppUtils.getViewId(settings, "zclicker_mainLayout"));
        // A value that is not a URL makes the support row send mail instead of opening a page.
        ReflectionHelpers.setField(fragment, "contactSupportUrl", "support@example.com");
        Intent mail = tapRow(settings, "zclicker_tableRowContactSupport");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
