/*
 * Robolectric tests that file two links of the captured pageA under "Travel" and open the bookmark
 * list for that category. They tap those links there and check the error dialog that follows a
 * failed open, and what its negative button then does. setUp starts a new process, initializes the
 * SDK and installs a browser before capturing the page, so the links exist in the database before
 * they are filed. The server field stays null until a test needs the loopback StubServer on port
 * 8765. retryAfterError fixes the order: the failure must show first, then the server comes up,
 * then the button is pressed.
 */
package jp.co.velralio.tamago.clicker.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velralio.tamago.clicker.category.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.category.LinkDao;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.LinkScreens;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import stubserver.StubServer;

/**
 * Links of pageA kept in the collection under "Travel", tapped in the bookmark list; a failed
 * open offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class BookmarkLinksTest {

    // Bookmark list activity for "Travel", opened only after both links are filed so it lists
    // them.
    private Activity list;
    // Stays null until a test starts StubServer; the first tap in each test relies on the open
    // failing or on the server already being up.
    private StubServer server;

    @Before
    public void setUp() {
        Host.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        ClickerSDK.initializeClicker(app);
        Screens.installBrowser();
        // Only the links shown as "Short A" and "PDF A" are filed, so the list holds exactly these
        // two and tapBookmark can find them by text.
        for (Link link : LinkDao.findByPageId(app, Screens.capture(Screens.stubPage("pageA")).getId())) {
            if (link.getDisplayUrl().equals("Short A") || link.getDisplayUrl().equals("PDF A")) {
                LinkCategoryHelper.addLinkToCategory(app, "Travel", link);
            }
        }
        list = LinkScreens.openBookmarks("Travel");
    }

    @After
    public void tearDown() {
        LinkScreens.clearProxy();
        // Every test starts a server at some point, but only after its first tap, so a test that
        // fails early leaves this null.
        if (server != null) {
            server.stop();
        }
    }

    // Reads the text of the dialog's standard message view; this expects a dialog whose layout has
    // android.R.id.message.
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the error dialog with this text, starts the server and presses OK (the retry). */
    private void retryAfterError(String messageName) {
        // The string name is turned into a resource id at runtime, so the expected text is
        // whatever the current resources hold.
        String text = list.getString(AppUtils.getStringId(list, messageName));
        // The failure is reported after the tap returns, so this waits until the latest dialog
        // carries this exact text rather than any dialog at all.
        Screens.waitUntil(() -> text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The server starts only after the error is on screen, so the first attempt fails and only
        // the retry can reach port 8765.
        server = StubServer.start(8765);
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click before the caller reads the
        // started intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreachableShortLinkShowsTheErrorAndItsRetryReopensTheLink() {
        // A proxy on a closed port makes resolving the short link fail on the first tap.
        LinkScreens.useProxy(LinkScreens.closedPort());
        LinkScreens.tapBookmark(list, "Short A");

        // Moving the proxy to 8765 before the retry lets the second attempt resolve through
        // StubServer.
        LinkScreens.useProxy(8765);
        retryAfterError("zclicker_ids_err_msg_cannot_open_link");

        Intent web = Screens.nextStarted();
        assertEquals(WebDisplayActivity.class.getName(), web.getComponent().getClassName());
        // The retry opens the resolved long URL, not the short one, inside WebDisplayActivity.
        assertEquals("http://127.0.0.1:8765/long.html", web.getDataString());
    }

    @Test
    public void failedPdfDownloadShowsTheErrorAndItsRetryDownloadsThePdf() {
        // No server is running yet, so the download behind this tap fails with the PDF-saving
        // error.
        LinkScreens.tapBookmark(list, "PDF A");

        retryAfterError("zclicker_ids_err_msg_error_saving_pdf");

        Intent view = Screens.nextStarted();
        // A VIEW intent with the PDF type shows that the retried download finished.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void downloadedPdfWithoutAViewerShowsTheErrorAndOkOnlyClosesIt() {
        // The server is up before the tap, so the download succeeds and the error can only come
        // from the missing viewer.
        server = StubServer.start(8765);
        // No app on the device views PDFs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The expected message is the same cannot-open-link text as in the short-link case.
        LinkScreens.tapBookmark(list, "PDF A");
        String text = list.getString(AppUtils.getStringId(list, "zclicker_ids_err_msg_cannot_open_link"));
        Screens.waitUntil(() -> text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The same dialog object is still the latest one, so pressing the button raised no new
        // dialog and ran no retry; it only closed the error.
        assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
    }
}
