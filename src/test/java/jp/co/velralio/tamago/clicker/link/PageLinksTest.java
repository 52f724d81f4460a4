/*
 * Robolectric tests that open the captured pageA in the page display, tap its links by their shown
 * text, and check the intent each tap starts or the dialog it shows. Further tests cover the
 * hotspot view swapping pages, the bookmark state of an action button after recreation, and two
 * BmpImageView behaviours. setUp starts a new process and StubServer on 8765, initializes the SDK
 * and installs a browser before the page opens. tearDown clears any proxy and stops the server, so
 * every test begins with a reachable loopback server and no proxy. Reading Screens.nextStarted
 * right after each tap ties each intent to its tap.
 */
package jp.co.velralio.tamago.clicker.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.host.Collection;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.LinkScreens;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.BmpImageView;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import stubserver.StubServer;

/**
 * Links on a recognised page (stubs/data/pages/pageA.json) tapped in PageDisplayActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    private StubServer server;
    private Activity page;

    @Before
    public void setUp() {
        Host.newProcess();
        server = StubServer.start(8765);
        ClickerSDK.initializeClicker(RuntimeEnvironment.getApplication());
        Screens.installBrowser();
        page = Screens.openPage(Screens.capture(Screens.stubPage("pageA")));
    }

    @After
    public void tearDown() {
        LinkScreens.clearProxy();
        server.stop();
    }

    @Test
    public void phoneEmailAndSmsLinksStartDialSendAndSms() {
        // Each tap is followed at once by nextStarted, so the dial, send and SMS intents are read
        // in the order they were started.
        LinkScreens.tapLink(page, "Call A");
        Intent dial = Screens.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        LinkScreens.tapLink(page, "Mail A");
        Intent mail = Screens.nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address is read as a string array, the form EXTRA_EMAIL takes.
        assertArrayEquals(new String[] { "test@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject A", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body A", mail.getStringExtra(Intent.EXTRA_TEXT));

        LinkScreens.tapLink(page, "SMS A");
        Intent sms = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:0312345678", sms.getDataString());
        assertEquals("Hello from page A", sms.getStringExtra("sms_body"));
    }

    @Test
    public void multimediaLinkOpensMediaPlayer() {
        LinkScreens.tapLink(page, "Clip A");

        Intent player = Screens.nextStarted();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player activity is run from the started intent so its VideoView can be inspected.
        Activity screen = Screens.open(player);
        VideoView video = (VideoView) screen.findViewById(
                AppUtils.getViewId(screen, "zclicker_videoViewMediaPlayer"));
        assertEquals("http://127.0.0.1:8765/clip.mp4", shadowOf(video).getVideoURIString());
        // Robolectric's video view does not prepare by itself, so the stored prepared listener is
        // called by hand; the activity must then start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void externalLinkStartsViewWithPlaceholdersFilled() {
        LinkScreens.tapLink(page, "Home A");

        Intent view = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A null component means an implicit VIEW intent for the installed browser, not an in-app
        // screen.
        assertNull(view.getComponent());
        // The link's URL has its placeholders filled with the application's UUID and the language
        // code EN before it is started.
        assertEquals("http://127.0.0.1:8765/home.html?uiid=" + ClickerApplication.getUuid() + "&lang=EN",
                view.getDataString());
    }

    @Test
    public void shortLinkIsResolvedThroughTheReplacementAndTheLongUrlOpens() {
        // With the proxy on 8765, resolving the short link goes through StubServer, which leads to
        // long.html.
        LinkScreens.useProxy(8765);

        LinkScreens.tapLink(page, "Short A");

        Intent web = Screens.nextStarted();
        assertEquals(WebDisplayActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/long.html", web.getDataString());
    }

    @Test
    public void unreachableShortLinkShowsTheErrorAndOkOpensNothing() {
        // A closed proxy port makes resolution fail, so the tap ends in an error dialog.
        LinkScreens.useProxy(LinkScreens.closedPort());

        LinkScreens.tapLink(page, "Short A");

        // No dialog is open before the tap, so waiting for any dialog is enough here.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(AppUtils.getStringId(page, "zclicker_ids_err_msg_cannot_open_link")),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // On the page screen the negative button only dismisses; unlike the bookmark list, nothing
        // is started afterwards.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aSecondPageReplacesTheFirstPagesHotspotsAndLinks() {
        PageHotspotsView hotspots = (PageHotspotsView) page.findViewById(
                AppUtils.getViewId(page, "zclicker_pageHotspotsView"));
        // Hotspot A1 (id 1); page B has only id 0.
        hotspots.findViewWithTag(1).performClick();

        // Giving the view pageB while hotspot A1 is selected must not leave pageA's links behind;
        // the two-second idle lets delayed UI work run.
        hotspots.setPage(Screens.capture(Screens.stubPage("pageB")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // pageA's "Call A" text is gone and pageB's "Support B" is shown.
        assertNull(LinkScreens.findText(page.getWindow().getDecorView(), "Call A"));
        assertNotNull(LinkScreens.findText(page.getWindow().getDecorView(), "Support B"));
    }

    @Test
    public void bookmarkChosenAfterRecreationMarksTheShownActionButton() {
        // A second display is built from the page's own intent so the controller can recreate it.
        ActivityController<PageDisplayActivity> display = Robolectric.buildActivity(
                PageDisplayActivity.class, page.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Collection.idle after each click lets the dialog opened by the click settle before the
        // next step.
        Collection.actionButton(display.get(), "Info A").performClick();
        Collection.idle();

        // Recreation destroys and rebuilds the activity, so the dialogs used below belong to the
        // new instance, which must still mark its button.
        FragmentActivity shown = display.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Collection.dialog(shown, "ActionDialog").findViewById(
                AppUtils.getViewId(shown, "zclicker_actionAddToCollectionButton")).performClick();
        Collection.idle();
        // The "Travel" category is saved before the bookmark button is pressed in the category
        // dialog.
        Collection.saveCategory(shown, "Travel");
        Collection.dialog(shown, "CategoryDialog").findViewById(
                AppUtils.getViewId(shown, "zclicker_bookmarkButton")).performClick();
        Collection.idle();

        // The button background must come from the bookmark "on" selector drawable.
        assertEquals(AppUtils.getDrawableId(shown, "zclicker_selector_bar_action_bookmark_on_states"),
                shadowOf(Collection.actionButton(shown, "Info A").getBackground()).getCreatedFromResId());
    }

    @Test
    public void previewViewRecyclesItsOwnCopyNotTheCallersBitmap() {
        // The copy is a separate immutable bitmap that belongs to the caller.
        Bitmap decoded = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        BmpImageView preview = new BmpImageView(page);

        preview.setBitmap(decoded);
        preview.recycleBitmap();

        // recycleBitmap must recycle only the view's own copy and leave the caller's bitmap
        // usable.
        assertFalse(decoded.isRecycled());
    }

    @Test
    public void scrolledPreviewCentresOnTheScrollOffsetPlusHalfTheContent() {
        BmpImageView preview = new BmpImageView(page);
        // A 600x400 layout scrolled to (100, 50) centres at (100 + 600/2, 50 + 400/2) = (400,
        // 250).
        preview.layout(0, 0, 600, 400);

        preview.scrollTo(100, 50);

        assertEquals(new Point(400, 250), preview.getScrollCenter());
    }
}
