/*
 * Puts the first three links of stub page A into a Travel category, with the third link, Call A,
 * marked as not collectable. It then opens that category's bookmark list from the collection tab's
 * grid. The tests swipe a row and tap its delete button, unbookmark through a row's action icon,
 * tap a row to open its link, and rebind a row view to another position. The application, the
 * list's activity and the list itself are set in setUp and shared by every test. Views are found
 * by resource name through Collection.
 */
package jp.co.velralio.tamago.clicker.collection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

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

import jp.co.velralio.tamago.clicker.category.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.category.LinkDao;
import jp.co.velralio.tamago.clicker.host.Collection;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

/**
 * A category's bookmark list (J14): swipe a row, then its delete button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class BookmarksListTest {

    private Application app;

    private FragmentActivity tab;

    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        ClickerSDK.initializeClicker(app);
        // The option has to be on the JSON before capture, because the links are read back from
        // storage by page id immediately afterwards.
        JSONObject pageA = Screens.stubPage("pageA");
        // Call A may not be collected, so its row hides the action button.
        pageA.getJSONArray("hotspots").getJSONObject(0).getJSONArray("links").getJSONObject(2)
                .put("disableOptions", new JSONArray("[{\"disableType\": \"collection\"}]"));
        List<Link> links = LinkDao.findByPageId(app, Screens.capture(pageA).getId());
        // The first three stored links are added in order, so the rows are Info A, Other A and
        // Call A. The expected results after Other A is removed depend on this order.
        for (int i = 0; i < 3; i++) {
            LinkCategoryHelper.addLinkToCategory(app, "Travel", links.get(i));
        }
        tab = (FragmentActivity) Collection.openTab();
        GridView grid = (GridView) Collection.views(tab.getWindow().getDecorView(),
                "zclicker_categoriesGridView").get(0);
        // Cell 0 is Travel, the only category. Idling lets its list open before the list view is
        // looked up.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Collection.idle();
        list = (ListView) Collection.views(tab.getWindow().getDecorView(), "zclicker_listView").get(0);
    }

    // A leftward drag of 100 px, from x 300 to 200, on row 1 must show that row's delete button
    // and no other. Tapping the button's centre must remove Other A from the rows and from the
    // stored Travel links.
    @Test
    public void swipedRowsDeleteButtonDeletesThatRowsBookmark() {
        View row = list.getChildAt(1);
        // A finger on the lower part of the second row.
        float y = row.getTop() + row.getHeight() * 3 / 4f;
        // All three events share downTime 0 and have event times 0, 50 and 100 ms, so the list
        // sees them as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, y, 0));
        Collection.idle();

        List<View> shown = new ArrayList<View>();
        // Only visible delete buttons are kept, because exactly one, the swiped row's, is expected
        // to show.
        for (View delete : Collection.views(list, "zclicker_deleteButton")) {
            if (delete.getVisibility() == View.VISIBLE) {
                shown.add(delete);
            }
        }
        assertEquals(1, shown.size());
        // The tap goes to the list, so the button's screen position minus the list's screen
        // position plus half its size gives its centre in list coordinates. For example, a button
        // at screen x 600 and 120 wide, in a list at x 0, gives x 660.
        int[] button = new int[2];
        int[] origin = new int[2];
        shown.get(0).getLocationOnScreen(button);
        list.getLocationOnScreen(origin);
        Collection.tap(list, button[0] - origin[0] + shown.get(0).getWidth() / 2f,
                button[1] - origin[1] + shown.get(0).getHeight() / 2f);

        assertEquals("[Info A, Call A]", rows().toString());
        List<String> stored = new ArrayList<String>();
        for (Link link : LinkCategoryHelper.getLinksByCategoryName(app, "Travel")) {
            stored.add(link.getDisplayUrl());
        }
        assertEquals("[Info A, Call A]", stored.toString());
    }

    // The path is row 1's action icon (Other A), then Add to collection, then the CategoryDialog's
    // unbookmark button. The row must leave the list, and Travel must drop from three stored links
    // to two.
    @Test
    public void rowIconUnbookmarksThatRowsLink() {
        Collection.views(list.getChildAt(1), "zclicker_actionButton").get(0).performClick();
        Collection.idle();
        Collection.dialog(tab, "ActionDialog").findViewById(
                AppUtils.getViewId(tab, "zclicker_actionAddToCollectionButton")).performClick();
        Collection.idle();
        Collection.dialog(tab, "CategoryDialog").findViewById(
                AppUtils.getViewId(tab, "zclicker_unbookmarkButton")).performClick();
        Collection.idle();

        assertEquals("[Info A, Call A]", rows().toString());
        assertEquals(2, LinkCategoryHelper.getLinksByCategoryName(app, "Travel").size());
    }

    @Test
    public void rowTapOpensItsLink() {
        // The device has a browser for the link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Registers an activity for a VIEW intent on Info A's URL so that the package manager
        // resolves it. The started intent is still expected to name WebDisplayActivity, with that
        // URL as its data.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/info.html")), browser);
        View row = list.getChildAt(0);
        // Taps the centre of row 0, measured from the list's origin.
        Collection.tap(list, row.getWidth() / 2f, row.getHeight() / 2f);

        Intent intent = Screens.nextStarted();
        assertEquals(WebDisplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/info.html", intent.getDataString());
    }

    @Test
    public void rowViewReusedForAnotherLinkShowsThatLinksActionButton() {
        View callRow = list.getChildAt(2);
        // Call A's row starts with its action button GONE because of its disable option.
        assertEquals(View.GONE, Collection.views(callRow, "zclicker_actionButton").get(0).getVisibility());
        // The list binds a scrolled-off row's view to another position, as here Info A's.
        View row = list.getAdapter().getView(0, callRow, list);

        // Rebinding must set the button back to VISIBLE. Otherwise the GONE left over from Call A
        // would hide Info A's action.
        assertEquals(View.VISIBLE, Collection.views(row, "zclicker_actionButton").get(0).getVisibility());
    }

    private List<String> rows() {
        return Collection.texts(tab.getWindow().getDecorView(), "zclicker_bookmarkName");
    }
}
