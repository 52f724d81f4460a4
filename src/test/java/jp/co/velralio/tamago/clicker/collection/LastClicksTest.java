/*
 * Captures stub pages A, B and C and opens the collection tab, whose last clicks row shows one
 * image slot per captured page. The tests compare the page ids in the slots' History tags with the
 * order kept in pageIds. They also tap and long press slots, and check that a failing page save
 * leaves no transaction open on the database.
 */
package jp.co.velralio.tamago.clicker.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velralio.tamago.clicker.category.ClickerDatabase;
import jp.co.velralio.tamago.clicker.category.HistoryManager;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.host.Collection;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

/**
 * The last clicks row above the categories (J15).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class LastClicksTest {

    private Application app;

    private Activity tab;

    // Holds the page ids newest first. Each capture is inserted at index 0, so after A, B and C
    // the list is [C, B, A].
    private final List<Integer> pageIds = new ArrayList<Integer>();

    @Before
    public void setUp() {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        ClickerSDK.initializeClicker(app);
        for (String name : new String[] { "pageA", "pageB", "pageC" }) {
            pageIds.add(0, Screens.capture(Screens.stubPage(name)).getId());
        }
        tab = Collection.openTab();
    }

    @Test
    public void capturedPagesShowNewestFirstWithThumbnails() {
        // Besides the order, every shown slot must have a thumbnail drawable.
        assertEquals(pageIds, shownPages());
        for (ImageView slot : slots()) {
            assertNotNull(slot.getDrawable());
        }
    }

    @Test
    public void tappingALastClickOpensItsPage() {
        // Slot 1 holds page B in [C, B, A], which is why the opened page's title must be "Page B".
        ImageView second = slots().get(1);
        Collection.tap(second, second.getWidth() / 2f, second.getHeight() / 2f);

        Intent intent = Screens.nextStarted();
        assertEquals(PageDisplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Page B", Screens.open(intent).getTitle());
    }

    @Test
    public void deletingALastClickRemovesIt() {
        ImageView second = slots().get(1);
        // The long press opens a confirmation dialog, and its positive button deletes that history
        // entry.
        Collection.longPress(second, second.getWidth() / 2f, second.getHeight() / 2f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Collection.idle();

        // remove(1) removes by index, so [C, B, A] becomes [C, A], and two of the three history
        // entries remain.
        pageIds.remove(1);
        assertEquals(pageIds, shownPages());
        assertEquals(2, HistoryManager.getHistoryList(app).size());
    }

    // Saving a page with null hotspots throws a NullPointerException, which the test expects and
    // ignores. The only check is that the writable database is no longer in a transaction
    // afterwards.
    @Test
    public void saveThatThrowsEndsItsTransaction() {
        Page page = Screens.parsedStubPage("pageA");
        // A page with no hotspot list.
        page.setHotspots(null);
        try {
            PageHelper.savePage(app, page);
        } catch (NullPointerException e) {
        }

        assertFalse(ClickerDatabase.getInstance().getWritableDatabase().inTransaction());
    }

    private List<ImageView> slots() {
        List<ImageView> slots = new ArrayList<ImageView>();
        for (View slot : Collection.views(tab.getWindow().getDecorView(), "zclicker_lastClickContent")) {
            // Only shown slots are counted, so hidden slot views in the layout do not enter the
            // order checks or the thumbnail checks.
            if (slot.isShown()) {
                slots.add((ImageView) slot);
            }
        }
        return slots;
    }

    private List<Integer> shownPages() {
        List<Integer> pages = new ArrayList<Integer>();
        for (ImageView slot : slots()) {
            // Each slot's tag is its History entry, and that entry's page id ties the slot back to
            // a captured page.
            pages.add(((History) slot.getTag()).getPageId());
        }
        return pages;
    }
}
