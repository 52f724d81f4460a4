/*
 * Bookmarks links from the action menu of captured stub pages into named categories, then checks
 * what the collection tab shows. It covers the category grid and each category's list, the
 * add-category dialogs, the share intent and a page's parcel round trip. Every test begins in
 * setUp with a new process and a freshly initialized SDK, and the exact counts asserted below
 * depend on starting with no bookmarks. The helpers find views through Collection by resource name
 * and flatten grid cells or rows into strings, so that a whole screen is checked with one
 * assertion.
 */
package jp.co.velralio.tamago.clicker.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.velralio.tamago.clicker.host.Collection;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.rvs.RvsPageParser;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Bookmarking a page's links through the action menu (J13) and what the collection tab then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class BookmarkTest {

    @Before
    public void setUp() {
        Host.newProcess();
        ClickerSDK.initializeClicker(RuntimeEnvironment.getApplication());
    }

    // The test makes three bookmarks on two pages. Travel gets Info A from page A and Support B
    // from page B, and Food gets Other A. So the grid must read Travel (2) before Food (1), and
    // opening Travel must list links from both pages.
    @Test
    public void bookmarkedLinksShowAsCategoriesWithCountsAndLists() {
        FragmentActivity pageA = Screens.openPage(Screens.capture(Screens.stubPage("pageA")));
        Collection.bookmark(pageA, "Info A", "Travel");
        Collection.bookmark(pageA, "Other A", "Food");
        FragmentActivity pageB = Screens.openPage(Screens.capture(Screens.stubPage("pageB")));
        Collection.bookmark(pageB, "Support B", "Travel");

        Activity tab = Collection.openTab();
        GridView grid = (GridView) Collection.views(tab.getWindow().getDecorView(),
                "zclicker_categoriesGridView").get(0);
        assertEquals("[Travel (2), Food (1)]", cells(grid).toString());
        ImageView thumbnail = (ImageView) Collection.views(grid.getChildAt(0), "zclicker_imageView").get(0);
        // The test waits until the first cell's thumbnail has a drawable before the click below
        // replaces the screen.
        Screens.waitUntil(() -> thumbnail.getDrawable() != null);

        // Position 0 is the Travel cell. Idling lets its list screen open before its rows, its
        // title and its parent activity's back button are read.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Collection.idle();
        assertEquals("[Info A, Support B]",
                Collection.texts(tab.getWindow().getDecorView(), "zclicker_bookmarkName").toString());
        assertEquals("Travel", tab.getTitle());
        assertEquals("[Collection]",
                Collection.texts(tab.getParent().getWindow().getDecorView(), "zclicker_backButton").toString());
    }

    // The positive button is disabled on an empty field and stays disabled for "   ", so a name
    // made only of spaces counts as blank.
    @Test
    public void blankCategoryNameCannotBeSaved() {
        FragmentActivity page = Screens.openPage(Screens.capture(Screens.stubPage("pageA")));
        Collection.actionButton(page, "Info A").performClick();
        Collection.idle();
        Collection.dialog(page, "ActionDialog").findViewById(
                AppUtils.getViewId(page, "zclicker_actionAddToCollectionButton")).performClick();
        Collection.idle();

        AlertDialog add = Collection.dialog(page, "AddCategoryDialog");
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) add.findViewById(AppUtils.getViewId(page, "zclicker_categoryText"))).setText("   ");
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    // Travel already exists after the first bookmark. Saving Travel again from the
    // CategoryDialog's add icon must leave one spinner entry and no second Travel among the stored
    // names.
    @Test
    public void addingAnExistingCategoryAddsNoSecond() {
        FragmentActivity page = Screens.openPage(Screens.capture(Screens.stubPage("pageA")));
        Collection.bookmark(page, "Info A", "Travel");
        Collection.actionButton(page, "Other A").performClick();
        Collection.idle();
        Collection.dialog(page, "ActionDialog").findViewById(
                AppUtils.getViewId(page, "zclicker_actionAddToCollectionButton")).performClick();
        Collection.idle();
        AlertDialog categories = Collection.dialog(page, "CategoryDialog");
        categories.findViewById(AppUtils.getViewId(page, "zclicker_addIcon")).performClick();
        Collection.idle();

        Collection.saveCategory(page, "Travel");

        Spinner spinner = (Spinner) categories.findViewById(AppUtils.getViewId(page, "zclicker_categoryList"));
        assertEquals(1, spinner.getCount());
        assertEquals("[, Travel]", Collection.categoryNames().toString());
    }

    // Gives link 1 of page B's first hotspot, About B, a collection disable option before capture.
    // About B's action dialog then hides Add to collection, while Support B's still shows it.
    @Test
    public void linkWithCollectionDisableOptionHasNoAddToCollection() throws Exception {
        JSONObject json = Screens.stubPage("pageB");
        json.getJSONArray("hotspots").getJSONObject(0).getJSONArray("links").getJSONObject(1)
                .put("disableOptions", new JSONArray().put(new JSONObject().put("disableType", "collection")));
        FragmentActivity page = Screens.openPage(Screens.capture(json));

        assertEquals(View.VISIBLE, addToCollection(page, "Support B").getVisibility());
        assertEquals(View.GONE, addToCollection(page, "About B").getVisibility());
    }

    // The share text is the part of docName after "|", then a space, then the link's URL. For
    // example, "Page A|Seen on page A" gives "Seen on page A" followed by the URL.
    @Test
    public void postSharesTheLinkWithThePagesShareName() throws Exception {
        JSONObject json = Screens.stubPage("pageA").put("docName", "Page A|Seen on page A");
        FragmentActivity page = Screens.openPage(Screens.capture(json));
        Collection.actionButton(page, "Info A").performClick();
        Collection.idle();
        Collection.dialog(page, "ActionDialog").findViewById(
                AppUtils.getViewId(page, "zclicker_actionPostToSnsButton")).performClick();
        Collection.idle();

        // The started intent carries the send intent in its EXTRA_INTENT extra, so the action and
        // the text are read from that inner intent.
        Intent send = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Seen on page A http://127.0.0.1:8765/info.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // A page parsed with an empty thumbnailImage must still come back from a parcel with the same
    // link count in its first hotspot and the same width.
    @Test
    public void pageWithAnEmptyThumbnailKeepsItsLinksThroughAParcel() throws Exception {
        Page page = new RvsPageParser().toPage(Screens.stubPage("pageA").put("thumbnailImage", ""));
        Parcel parcel = Parcel.obtain();
        page.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed. Without it, createFromParcel would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);

        Page copy = Page.CREATOR.createFromParcel(parcel);
        assertEquals(page.getHotspots().get(0).getLinks().size(), copy.getHotspots().get(0).getLinks().size());
        assertEquals(page.getWidth(), copy.getWidth());
    }

    // Returns the Add to collection button from a link's action dialog. The dialog is dismissed
    // first, so the two calls made on one page never leave a dialog open. The caller reads only
    // the view's visibility.
    private static View addToCollection(FragmentActivity page, String link) {
        Collection.actionButton(page, link).performClick();
        Collection.idle();
        AlertDialog actions = Collection.dialog(page, "ActionDialog");
        View add = actions.findViewById(AppUtils.getViewId(page, "zclicker_actionAddToCollectionButton"));
        actions.dismiss();
        Collection.idle();
        return add;
    }

    // Builds "title count" from each grid child's first title and count labels, for example
    // "Travel (2)". Only children the grid has created are included.
    private static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(Collection.texts(grid.getChildAt(i), "zclicker_titleLabel").get(0) + " "
                    + Collection.texts(grid.getChildAt(i), "zclicker_countLabel").get(0));
        }
        return cells;
    }
}
