/*
 * Saves stub page A with its first two links in Travel and its third in Food, then opens the
 * collection tab. A long press on a grid cell opens an edit dialog, and its rename and delete
 * buttons lead on to further dialogs. rename and editDialog chain these steps and idle after each
 * click, so that the next dialog exists before it is looked up. names reads the grid's title
 * labels for the assertions.
 */
package jp.co.velralio.tamago.clicker.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.velralio.tamago.clicker.category.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.category.LinkDao;
import jp.co.velralio.tamago.clicker.host.Collection;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.host.Screens;
import jp.co.velralio.tamago.clicker.host.TabShadows;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.dialog.RenameCategoryDialog;

/**
 * The collection tab's grid: long press, then rename or delete a category (J14).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.ChildActivityManager.class })
public class CategoriesTest {

    private Application app;

    private Page page;

    private FragmentActivity tab;

    private GridView grid;

    @Before
    public void setUp() {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        ClickerSDK.initializeClicker(app);
        // The captured page is kept so that link 2's note can be checked after its category is
        // deleted.
        page = Screens.capture(Screens.stubPage("pageA"));
        List<Link> links = LinkDao.findByPageId(app, page.getId());
        LinkCategoryHelper.addLinkToCategory(app, "Travel", links.get(0));
        LinkCategoryHelper.addLinkToCategory(app, "Travel", links.get(1));
        LinkCategoryHelper.addLinkToCategory(app, "Food", links.get(2));
        tab = (FragmentActivity) Collection.openTab();
        // The grid orders Travel before Food, so position 1 is Food in every test.
        grid = (GridView) Collection.views(tab.getWindow().getDecorView(), "zclicker_categoriesGridView").get(0);
    }

    // "travel" differs from the existing "Travel" only in case, yet the latest dialog must show
    // the duplicate message and both names must stay. So the duplicate check ignores case.
    @Test
    public void renamingToAnExistingNameShowsTheNameExistsMessage() {
        rename(1, "travel");

        assertEquals(tab.getString(AppUtils.getStringId(tab, "zclicker_ids_err_msg_duplicate_category")),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("[Travel, Food]", names().toString());
    }

    @Test
    public void renamedCategoryShowsItsNewName() {
        rename(1, "Meals");

        assertEquals("[Travel, Meals]", names().toString());
    }

    // Food, renamed Meals, holds only link 2. Deleting it and confirming must remove its cell and
    // its stored name, set that link's note to null, and leave Travel's two links untouched.
    @Test
    public void deletingACategoryRemovesItAndItsBookmark() {
        rename(1, "Meals");
        editDialog(1).findViewById(AppUtils.getViewId(tab, "zclicker_deleteButton")).performClick();
        Collection.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Collection.idle();

        assertEquals("[Travel]", names().toString());
        assertEquals("[, Travel]", Collection.categoryNames().toString());
        assertNull(LinkDao.findByPageId(app, page.getId()).get(2).getNote());
        assertEquals(2, LinkCategoryHelper.getLinksByCategoryName(app, "Travel").size());
    }

    // A rename dialog built with a null old name and targeted at the categories fragment must show
    // exactly one toast on save and leave every cell name as it was.
    @Test
    public void renameDialogWithoutAnOldNameReportsThatNothingWasSaved() {
        RenameCategoryDialog dialog = RenameCategoryDialog.newInstance(null);
        dialog.setTargetFragment(tab.getSupportFragmentManager().findFragmentById(
                AppUtils.getViewId(tab, "zclicker_categoriesLayout")), 0);
        dialog.show(tab.getSupportFragmentManager(), "RenameCategoryDialog");
        Collection.idle();
        AlertDialog rename = Collection.dialog(tab, "RenameCategoryDialog");
        ((EditText) rename.findViewById(AppUtils.getViewId(tab, "zclicker_categoryName"))).setText("Meals");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Collection.idle();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("[Travel, Food]", names().toString());
    }

    // Renames the category at a grid position: it opens the cell's edit dialog, presses rename,
    // types the name and presses the positive button, idling after each click.
    private void rename(int position, String name) {
        editDialog(position).findViewById(AppUtils.getViewId(tab, "zclicker_renameButton")).performClick();
        Collection.idle();
        AlertDialog rename = Collection.dialog(tab, "RenameCategoryDialog");
        ((EditText) rename.findViewById(AppUtils.getViewId(tab, "zclicker_categoryName"))).setText(name);
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Collection.idle();
    }

    /** Long press on the grid cell, which opens the edit dialog. */
    private AlertDialog editDialog(int position) {
        View cell = grid.getChildAt(position);
        // For example, a cell with left 0, right 240, top 0 and bottom 300 is pressed at (120,
        // 150), its centre in grid coordinates.
        Collection.longPress(grid, (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f);
        return Collection.dialog(tab, "EditCategoryDialog");
    }

    // Collects the title labels of all grid children in child order.
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.addAll(Collection.texts(grid.getChildAt(i), "zclicker_titleLabel"));
        }
        return names;
    }
}
