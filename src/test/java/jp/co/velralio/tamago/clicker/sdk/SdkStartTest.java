/*
 * Robolectric tests of the SDK's entry points: HostActivity, ClickerSDK's start, initialize and
 * setting calls, and the tamagoclicker custom URL through HandlerActivity. Each flow is followed
 * through the splash screen to MainTabsActivity. setUp starts a new process and StubServer on
 * 8765, and tearDown stops it. The chain is followed by opening each started intent in turn with
 * Screens.open(Screens.nextStarted()), so every such call stands for one handoff from one screen
 * to the next. Process-wide state, such as preferences, the sound pool and ClickerApplication
 * readiness, is checked across repeated starts.
 */
package jp.co.velralio.tamago.clicker.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.category.HistoryManager;
import jp.co.velralio.tamago.clicker.example.HostActivity;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.rvs.ServerResolver;
import jp.co.velralio.tamago.clicker.sound.SoundManager;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.CustomUrlParser;
import jp.co.velralio.tamago.clicker.view.HandlerActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.SplashActivity;
import jp.co.velralio.tamago.clicker.view.fragment.MigrationFragment;
import stubserver.StubServer;

/**
 * The SDK's doors: ClickerSDK's calls and the custom-URL launch, through to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class SdkStartTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The server runs in every test; the unreachable-RVS test stops it itself.
        server = StubServer.start(8765);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newInstallCreatesTheDatabaseAndOpensTheCameraTabOnce() {
        // HostActivity starts the splash screen, and the splash is built from that intent and then
        // starts the tabs.
        Robolectric.buildActivity(HostActivity.class).setup();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                Screens.nextStarted()).setup();
        MainTabsActivity tabs = Screens.open(Screens.nextStarted());
        // The splash is torn down only after the tabs are open.
        splash.pause().stop().destroy();

        assertEquals("camera", tabs.getTabHost().getCurrentTabTag());
        // A first launch leaves exactly one history entry.
        assertEquals(1, HistoryManager.getHistoryList(app).size());
        Map<String, String> server = ServerResolver.resolveServer(AppUtils.getRvsServer(app));
        assertEquals("127.0.0.1:8766", server.get("apiServer"));
        assertEquals("clicker", server.get("databaseID"));

        // A second HostActivity launch starts nothing, so the camera tab opens only on the first
        // one.
        Robolectric.buildActivity(HostActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void versionOneDatabaseIsUpgradedBehindTheMigrationScreen() {
        // Builds a version-1 database by hand, with Page and Category tables and one category
        // named "Old".
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ClickerV2.sqlite"), null);
        old.execSQL("CREATE TABLE Page (id INTEGER PRIMARY KEY AUTOINCREMENT, docName VARCHAR, serverPageId VARCHAR, "
                + "pageTitle VARCHAR, thumbnailImage BLOB NOT NULL, recogPointX DOUBLE, recogPointY DOUBLE, "
                + "revision VARCHAR DEFAULT 0, width VARCHAR)");
        old.execSQL("CREATE TABLE Category (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, "
                + "ord INTEGER NOT NULL, UNIQUE (name))");
        old.execSQL("INSERT INTO Category (name, ord) VALUES (?, ?)", new Object[] { "Old", 1 });
        old.setVersion(1);
        old.close();
        // The preferences record database version 1 and a previous run, so startup treats this as
        // an upgrade, not a new install.
        app.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE)
                .edit().putInt("pref_key_db", 1).putBoolean("prefs_prev_run", true).commit();

        ClickerSDK.initializeClicker(app);
        ClickerSDK.startClicker(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        final FragmentActivity splash = Screens.open(Screens.nextStarted());
        final int container = AppUtils.getViewId(splash, "zclicker_fragmentcontainer_splash");
        // The splash must show MigrationFragment in its container while the upgrade runs, and
        // afterwards hand over to the main tabs.
        Screens.waitUntil(() -> splash.getSupportFragmentManager().findFragmentById(container) instanceof MigrationFragment);
        assertEquals(MainTabsActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        List<String> names = new ArrayList<String>();
        for (Category category : CategoryDao.getCategories(app)) {
            names.add(category.getName());
        }
        // Only "Old" is listed, so the upgrade kept the old row and added no empty-named category
        // as a fresh database would.
        assertEquals("[Old]", names.toString());
        assertTrue(AppUtils.isDatabaseCurrent(app));
    }

    @Test
    public void unreachableRvsCheckOpensTheHomeTab() {
        // With the server stopped the RVS check cannot be reached, and startup falls back to the
        // home tab.
        server.stop();

        assertEquals("home", Screens.startToTabs().getTabHost().getCurrentTabTag());
    }

    @Test
    public void customUrlChoosesTheTabOrReportsInvalidValues() {
        ClickerSDK.initializeClicker(app);
        Screens.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tamagoclicker://127.0.0.1:8765/shop/custom?screen=collection"), app, HandlerActivity.class));
        Screens.open(Screens.nextStarted());
        MainTabsActivity tabs = Screens.open(Screens.nextStarted());
        assertEquals("bookmarks", tabs.getTabHost().getCurrentTabTag());
        Map<String, String> server = ServerResolver.resolveServer(AppUtils.getRvsServer(app));
        assertEquals("127.0.0.1:8765", server.get("apiServer"));
        assertEquals("shop", server.get("databaseID"));

        Screens.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tamagoclicker://127.0.0.1:8765/clicker/custom?screen=collection&caller=nowhere"), app, HandlerActivity.class));
        Screens.open(Screens.nextStarted());
        Screens.open(Screens.nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(AppUtils.getStringId(app, "zclicker_ids_err_msg_invalid_custom_url_values")),
                shadowOf(dialog).getMessage().toString());
        // "%zz" is not valid percent-encoding, so the parser marks the values invalid.
        assertEquals("true", CustomUrlParser.parseServerUrl(app, "127.0.0.1:8765/clicker/custom?caller=%zz")
                .get("isInvalidValue"));
    }

    @Test
    public void locationPermissionDialogFollowsTheHostSetting() {
        // By default a permission dialog appears on the way to the tabs.
        Screens.startToTabs();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        Host.newProcess();
        // A new process and a cleared dialog record make the second half independent of the first.
        ShadowAlertDialog.reset();
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ClickerSDK.setRVSCheckURL(host, "http://127.0.0.1:8765/rvs/ping");
        // Turning the setting off before startClicker must keep any dialog from appearing.
        ClickerSDK.setDisplaysLocationPermissionDialog(host, false);
        ClickerSDK.startClicker(host);
        Screens.open(Screens.nextStarted());
        Screens.open(Screens.nextStarted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startWithoutInitializeSetsTheSdkUpOncePerProcess() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ClickerSDK.startClicker(host);
        Screens.open(Screens.nextStarted());
        MainTabsActivity tabs = Screens.open(Screens.nextStarted());
        // The sound pool reference is kept so the second start can be shown to reuse it.
        Object sounds = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(tabs.isFinishing());

        // A second start in the same process, after the tabs have finished.
        ClickerSDK.startClicker(host);

        // UsesCount is still 1 and the sound pool is the same object, so the setup ran only once
        // for the process.
        assertEquals(1, app.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE)
                .getInt("UsesCount", 0));
        assertSame(sounds, ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool"));
    }

    @Test
    public void backWalksTheTabHistoryThenLeavesToTheCaller() {
        MainTabsActivity tabs = Screens.startToTabs();
        TabHost host = tabs.getTabHost();
        View bookmarks = host.getTabWidget().findViewWithTag("bookmarks");
        // A touch-down on the tab's widget is enough to switch tabs.
        bookmarks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("bookmarks", host.getCurrentTabTag());

        // The first back returns to the earlier tab instead of finishing.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("camera", host.getCurrentTabTag());
        assertFalse(tabs.isFinishing());

        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(tabs.isFinishing());
        // Leaving the tabs also clears the application's ready state.
        assertFalse(ClickerApplication.isReady());
    }

    @Test
    public void standaloneReturnOpensTheCallerUrl() {
        Intent caller = new Intent(Intent.ACTION_VIEW, Uri.parse("hostapp://back"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "host.app";
        handler.activityInfo.name = "Back";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(caller, handler);
        ClickerSDK.initializeClicker(app);
        Screens.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tamagoclicker://127.0.0.1:8765/clicker/custom?caller=hostapp%3A%2F%2Fback"), app, HandlerActivity.class));
        Screens.open(Screens.nextStarted());
        MainTabsActivity tabs = Screens.open(Screens.nextStarted());

        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, null);

        // Back from the tabs starts a VIEW intent for the caller URL and finishes the tabs.
        assertEquals(Uri.parse("hostapp://back"), Screens.nextStarted().getData());
        assertTrue(tabs.isFinishing());
    }
}
