/*
 * Robolectric tests that drive image search from the camera tab end to end. Each test opens the
 * tabs, feeds the preview a frame made from a stub page image, and lets the search reach the
 * StubServer on port 8765. Most then take the next started intent, check that it targets
 * PageDisplayActivity, and open it. They then read its hotspot buttons and link names from the
 * view tree, along with the stored page, history, capture location, played sounds and rating
 * counter. Other tests follow retries and error dialogs, or the location permission and fix that
 * near-info links depend on. Private fragment fields are read by reflection to see when a frame
 * waits for a location.
 */
package jp.co.velralio.tamago.clicker.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.tamago.clicker.category.HistoryManager;
import jp.co.velralio.tamago.clicker.category.PageCaptureLocationDao;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.host.CameraHost;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.rvs.RvsPageParser;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sound.SoundManager;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.apprater.PrefsHelper;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import stubserver.StubServer;

/**
 * Image search from the camera tab, against the replacement RVS server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class, CameraHost.PreviewSurfaceView.class,
        CameraHost.JpegYuvImage.class })
public class ImageSearchTest {

    // The Robolectric application, used as the context for database, preference and resource
    // lookups.
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    // Set by openCameraTab, or directly by a test, before any capture.
    private Activity cameraTab;
    private Camera camera;

    @Before
    public void setUp() {
        Host.newProcess();
        CameraHost.installBackCamera();
        // The port is fixed, so tearDown must stop the server before the next test starts it
        // again.
        server = StubServer.start(8765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void frameOfPageAOpensPageAWithItsHotspotsAndLinks() throws Exception {
        openCameraTab();
        Activity shown = capture("pageA");

        // pageA has two hotspots, whose nine links are listed in this order.
        assertEquals(2, hotspotButtons(shown));
        assertEquals("[Info A, Other A, Call A, SMS A, Mail A, Clip A, Home A, PDF A, Short A]",
                linksListed(shown).toString());
        // -1 stands for a missing extra.
        int pageId = shown.getIntent().getIntExtra("dbPageId", -1);
        assertEquals("pageA", PageHelper.loadPage(app, pageId).getServerPageId());
        // The page just shown is the first history entry.
        assertEquals(pageId, HistoryManager.getHistoryList(app).get(0).getPageId());
        assertTrue(soundPlayed("zclicker_success"));
        // One successful search counts as one significant event for the rating prompt.
        assertEquals(1, PrefsHelper.getInt(app, "SignificantEventCount", 0));
    }

    @Test
    public void frameOfPageBOpensPageB() throws Exception {
        openCameraTab();
        Activity shown = capture("pageB");

        assertEquals("[Support B, About B]", linksListed(shown).toString());
    }

    @Test
    public void frameMatchingNothingIsRetriedThenDetectionFails() throws Exception {
        openCameraTab();
        // A plain grey frame, which matches no page.
        byte[] grey = CameraHost.greyFrame(camera);
        CameraHost.capture(cameraTab, camera, grey);
        int frames = 1;
        // Each time the camera asks to focus again, one more grey frame is fed. The loop ends when
        // the error dialog shows.
        while (waitForRetryOrDialog()) {
            CameraHost.capture(cameraTab, camera, grey);
            frames++;
        }

        // The first frame plus three retries, and then detection is given up.
        assertEquals(4, frames);
        assertEquals("Detection Failed", errorTitle());
        assertTrue(soundPlayed("zclicker_fail"));
    }

    @Test
    public void stoppedServerGivesServerError() throws Exception {
        openCameraTab();
        // Stopped before the capture, so the search request cannot reach it.
        server.stop();
        CameraHost.capture(cameraTab, camera, CameraHost.frameOf(camera, "stubs/data/pages/pageA.png"));

        // False means the error dialog showed without any refocus for a retry.
        assertFalse(waitForRetryOrDialog());
        assertEquals("Server Error", errorTitle());
    }

    @Test
    public void nearInfoLinkIsListedWhenCapturedInsideItsRadius() throws Exception {
        openCameraTab();
        locateAt(35.001, 139.0); // about 111 m from the link's point; its radius is 500 m
        Activity shown = capture("pageC");

        // Both links of pageC are listed because the fix lies inside the near-info radius.
        assertEquals("[Manual C, Legal C]", linksListed(shown).toString());
        int pageId = shown.getIntent().getIntExtra("dbPageId", -1);
        // The fix's 20 m accuracy is stored with the page as part of its capture location.
        assertEquals(20.0, PageCaptureLocationDao.findByPageId(app, pageId).getAccuracy(), 0.0);
    }

    @Test
    public void nearInfoLinkIsNotListedWhenCapturedOutsideItsRadius() throws Exception {
        openCameraTab();
        locateAt(35.01, 139.0); // about 1.1 km away
        Activity shown = capture("pageC");

        // Only one link is left.
        assertEquals("[Manual C]", linksListed(shown).toString());
    }

    @Test
    public void nearInfoLinksWithoutCaptureLocationSayTheLocationIsMissing() throws Exception {
        openCameraTab();
        // No location was allowed, so the capture has no fix.
        capture("pageC");

        assertEquals(app.getString(AppUtils.getStringId(app, "zclicker_ids_err_msg_nogps_with_nearinfo_links_android")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void onlyOutOfRangeNearInfoLinksSayNoLinksForTheLocation() throws Exception {
        // No camera is used here: the page is parsed from the stub JSON and saved directly.
        ClickerSDK.initializeClicker(app);
        JSONObject json = Screens.stubPage("pageC");
        // Drops the first link of the first hotspot from the stub JSON before parsing.
        json.getJSONArray("hotspots").getJSONObject(0).getJSONArray("links").remove(0);
        Page page = new RvsPageParser().toPage(json);
        // The same spot about 1.1 km away used in the outside-radius test, with 20 m accuracy.
        page.setCaptureLocation(new PageCaptureLocation(35.01, 139.0, 20.0));
        assertTrue(PageHelper.savePage(app, page));

        // Opens the page screen straight from the saved page's id.
        Activity shown = Screens.open(new Intent(app, PageDisplayActivity.class).putExtra("dbPageId", page.getId()));

        // No hotspot button is shown, and the message says that no links match the location.
        assertEquals(0, hotspotButtons(shown));
        assertEquals(app.getString(AppUtils.getStringId(app, "zclicker_ids_err_msg_hasgps_no_matched_links")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void frameWaitingForTheLocationIsSentWhenAnAccurateFixArrives() throws Exception {
        openCameraTab();
        allowLocation();
        CameraHost.capture(cameraTab, camera, CameraHost.frameOf(camera, "stubs/data/pages/pageC.png"));
        // The captured frame is held in frameJpeg while the fragment waits for a location.
        Screens.waitUntil(() -> ReflectionHelpers.getField(CameraHost.fragment(cameraTab), "frameJpeg") != null);
        fixAt(35.001, 139.0);
        Object fragment = CameraHost.fragment(cameraTab);
        // Capped at 100 tasks, so the test cannot loop forever if no fix is recorded.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(fragment, "lastLocation") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // one task at a time: before the 2 s wait ends
        }

        assertNull(ReflectionHelpers.getField(fragment, "frameJpeg")); // the frame went out with the fix
        // The frame sent with the fix leads to pageC's screen with both links.
        Activity shown = Screens.open(Screens.nextStarted());
        assertEquals("[Manual C, Legal C]", linksListed(shown).toString());
    }

    @Test
    public void cameraWithEveryPictureSizeOverTheCapStillSearches() throws Exception {
        cameraTab = Screens.startToTabs().getLocalActivityManager().getCurrentActivity();
        // The camera offers only these two picture sizes, both above the cap, and the search must
        // still find pageB.
        camera = CameraHost.showPreview(cameraTab, "2592x1944,3264x2448");

        assertEquals("[Support B, About B]", linksListed(capture("pageB")).toString());
    }

    /** The user allows Clicker to use the location, and the device gets a fix 20 m accurate. */
    private void locateAt(double latitude, double longitude) {
        // The test waits until the fragment has recorded the fix before a capture is made.
        allowLocation();
        fixAt(latitude, longitude);
        Screens.waitUntil(() -> ReflectionHelpers.getField(CameraHost.fragment(cameraTab), "lastLocation") != null);
    }

    private void allowLocation() {
        // Grants the permission first, then clicks the positive button of the latest dialog. It
        // then idles the main looper so the work started by the click runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fixAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix through the shadow LocationManager as if it came from GPS.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void openCameraTab() {
        TabActivity tabs = Screens.startToTabs();
        cameraTab = tabs.getLocalActivityManager().getCurrentActivity();
        camera = CameraHost.showPreview(cameraTab);
    }

    private Activity capture(String page) throws Exception {
        CameraHost.capture(cameraTab, camera, CameraHost.frameOf(camera, "stubs/data/pages/" + page + ".png"));
        // The search must end by starting PageDisplayActivity; anything else fails the assertion
        // below.
        Intent next = Screens.nextStarted();
        assertEquals(PageDisplayActivity.class.getName(), next.getComponent().getClassName());
        return Screens.open(next);
    }

    /** Waits until the camera focuses again for a retry (true) or an error dialog shows (false). */
    private boolean waitForRetryOrDialog() {
        // Waits for whichever comes first. True means a refocus for a retry; false means an error
        // dialog.
        Screens.waitUntil(() -> shadowOf(camera).hasRequestedAutoFocus() || errorDialog() != null);
        return errorDialog() == null;
    }

    private AlertDialog errorDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog that contains the zclicker_errorTitle view counts, so dialogs
        // without that view, such as message dialogs, are ignored.
        return dialog != null && dialog.isShowing()
                && dialog.findViewById(AppUtils.getViewId(app, "zclicker_errorTitle")) != null ? dialog : null;
    }

    private String errorTitle() {
        // Call only while an error dialog shows; otherwise errorDialog returns null.
        return ((TextView) errorDialog().findViewById(AppUtils.getViewId(app, "zclicker_errorTitle")))
                .getText().toString();
    }

    private boolean soundPlayed(String name) {
        // The pool is a private field of the SoundManager singleton, read by reflection.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        return shadowOf(pool).wasResourcePlayed(AppUtils.getRawId(app, name));
    }

    private static int hotspotButtons(Activity shown) {
        int count = 0;
        for (View v : views(shown.findViewById(AppUtils.getViewId(shown, "zclicker_pageHotspotsView")))) {
            // Only Buttons tagged with an Integer count as hotspot buttons.
            count += v instanceof Button && v.getTag() instanceof Integer ? 1 : 0;
        }
        return count;
    }

    private static List<String> linksListed(Activity shown) {
        List<String> names = new ArrayList<String>();
        for (View v : views(shown.findViewById(AppUtils.getViewId(shown, "zclicker_pageHotspotsView")))) {
            // Link names are the views with the zclicker_bookmarkName id, taken in breadth-first
            // order.
            if (v.getId() == AppUtils.getViewId(shown, "zclicker_bookmarkName")) {
                names.add(((TextView) v).getText().toString());
            }
        }
        return names;
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        // A breadth-first walk. The list grows while it is read, each group's children are
        // appended after it, and the root is the first element.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    all.add(group.getChildAt(j));
                }
            }
        }
        return all;
    }
}
