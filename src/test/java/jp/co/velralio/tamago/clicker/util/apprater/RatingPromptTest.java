/*
 * Counts launches and significant events toward the rating prompt, and checks what each dialog
 * button does. launch() starts a new host process, reaches the tabs, and picks the rating dialog
 * from the dialogs shown since just before that launch: one that is still showing and whose
 * message starts with the rating text. captures() adds events directly. Robolectric's list of
 * shown dialogs keeps growing across the launches of one test, which is why the count taken before
 * each launch matters.
 */
package jp.co.velralio.tamago.clicker.util.apprater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import stubserver.StubServer;

/**
 * The rating prompt: launches (ClickerApplication.initialize) and successful captures
 * (userDidSignificantEvent, which the capture calls) count; the dialog shows on a tab's resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class RatingPromptTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StubServer.start(8765);
        // The preference write below uses commit, which stores the answer synchronously, so it is
        // in place before the first launch reads it.
        app = RuntimeEnvironment.getApplication();
        // The user has answered the camera tab's location question, which comes before the rating.
        AppUtils.getPreferences(app).edit().putBoolean("pref_key_gps", false).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process of the host app reaching the main tabs; the rating dialog it showed, if any. */
    private AlertDialog launch() {
        // Dialogs from earlier launches stay in the shadow's list; only the ones after this index
        // belong to this launch.
        int before = ShadowDialog.getShownDialogs().size();
        Host.newProcess();
        Screens.startToTabs();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(before, shown.size())) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage().toString()
                    .startsWith("If you enjoy using")) {
                return (AlertDialog) dialog;
            }
        }
        // Null means this launch showed no rating dialog.
        return null;
    }

    private void captures(int count) {
        for (int i = 0; i < count; i++) {
            AppRater.getInstance().userDidSignificantEvent(app);
        }
    }

    @Test
    public void dialogAppearsAfterThresholdsAndRateStartsTheStore() {
        // One launch and no events bring no dialog; two launches and four events make it show.
        assertNull(launch());
        captures(4);
        AlertDialog dialog = launch();
        assertNotNull(dialog);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // After Rate, four more events and another launch do not bring the dialog back.
        captures(4);
        assertNull(launch());
    }

    @Test
    public void noStopsForGoodLaterWaitsTheReminderDays() {
        launch();
        captures(4);
        launch().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later
        assertNull(launch()); // DaysBeforeReminding: 1 day by default
        // With zero reminder days, the next launch asks again at once.
        PrefsHelper.putFloat(app, PrefsHelper.DATA_DAYS_BEFORE_REMINDING, 0f);
        launch().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no
        captures(4);
        assertNull(launch());
    }

    @Test
    public void rateWithoutAStoreAppOpensTheWebAddress() {
        launch();
        captures(4);
        AlertDialog dialog = launch();
        Screens.installBrowser();
        // With activity checks on, starting an intent that no installed activity handles throws,
        // so the market intent fails and the installed browser receives the web address.
        shadowOf(app).checkActivities(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                Screens.nextStarted().getDataString());
    }
}
