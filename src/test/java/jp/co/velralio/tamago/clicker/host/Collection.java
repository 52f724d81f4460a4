/*
 * Drives the collection tab as a test user would, by opening the main tabs through Screens,
 * touching the bookmarks tab, and finding views by resource id name through AppUtils.getViewId.
 * Bookmarking walks the action dialog, then the category dialog and, when the category is not
 * listed, the new-category dialog, then presses bookmark. Every click or touch is followed by
 * idle(), so the dialog fragment a click posts is attached before the next lookup by tag, and
 * later steps rely on that order. A dialog or link that cannot be found fails the test with an
 * AssertionError instead of returning null.
 */
package jp.co.velralio.tamago.clicker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

/**
 * The collection tests' user: the collection tab opened from the tab bar, links bookmarked from
 * a page's action buttons, views found and touched.
 */
public final class Collection {

    private Collection() {
    }

    /** The main tabs as the SDK opens them, then a touch on the collection tab's button. */
    public static Activity openTab() {
        TabActivity tabs = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class));
        Screens.tapTab(tabs, "bookmarks");
        // Screens.tapTab's waitUntil(() -> true) returns without running the looper, so this idle
        // is what runs the work the touch posted before the current child is read.
        idle();
        // The child activity the LocalActivityManager reports as current, which is the bookmarks
        // child once the touch has switched tabs.
        return tabs.getLocalActivityManager().getCurrentActivity();
    }

    /** The action button of the listed link with this title. */
    public static View actionButton(Activity activity, String title) {
        // The whole decor view is searched, and each button's tag carries its Link, so the title
        // compared is the link's display URL; the first match in layout order wins.
        for (View button : views(activity.getWindow().getDecorView(), "zclicker_actionButton")) {
            if (button.getTag() instanceof Link && title.equals(((Link) button.getTag()).getDisplayUrl())) {
                return button;
            }
        }
        throw new AssertionError("no link " + title);
    }

    /**
     * Action button, "add to collection", then the category: picked in the spinner when it exists,
     * else typed into the new-category dialog; then "bookmark".
     */
    public static void bookmark(FragmentActivity page, String title, String category) {
        // Each idle after a click lets the next dialog fragment attach, since dialog() fails when
        // the tag has no fragment or no dialog yet.
        actionButton(page, title).performClick();
        idle();
        dialog(page, "ActionDialog").findViewById(
                AppUtils.getViewId(page, "zclicker_actionAddToCollectionButton")).performClick();
        idle();
        AlertDialog categories = dialog(page, "CategoryDialog");
        Spinner spinner = (Spinner) categories.findViewById(AppUtils.getViewId(page, "zclicker_categoryList"));
        // -1 stands for "not in the spinner" and selects the new-category branch below.
        int position = -1;
        // The loop does not stop at a match, so with repeated names the last one wins: items "",
        // "Work", "Work" give position 2.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (category.equals(spinner.getItemAtPosition(i))) {
                position = i;
            }
        }
        if (position >= 0) {
            spinner.setSelection(position);
        } else {
            // The new-category dialog is opened with the add icon only when it is not already
            // showing; it is filled and saved in either case.
            if (!showing(page, "AddCategoryDialog")) {
                categories.findViewById(AppUtils.getViewId(page, "zclicker_addIcon")).performClick();
                idle();
            }
            saveCategory(page, category);
        }
        // Pressed on the category dialog in both branches, after the spinner selection or the
        // saved new category.
        categories.findViewById(AppUtils.getViewId(page, "zclicker_bookmarkButton")).performClick();
        idle();
    }

    /** Types a name into the open new-category dialog and presses Save. */
    public static void saveCategory(FragmentActivity page, String name) {
        // Requires the new-category dialog to be open; dialog() throws otherwise.
        AlertDialog add = dialog(page, "AddCategoryDialog");
        ((EditText) add.findViewById(AppUtils.getViewId(page, "zclicker_categoryText"))).setText(name);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The dialog of the dialog fragment shown under this tag. */
    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Assumes whatever is registered under the tag is a DialogFragment; any other fragment
        // type makes the cast throw ClassCastException.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that has not created its dialog counts as absent, the same as no fragment at
        // all.
        if (fragment == null || fragment.getDialog() == null) {
            throw new AssertionError("no " + tag);
        }
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Unlike dialog(), never throws: it is false when the fragment is missing, has no dialog, or
     * the dialog is hidden.
     */
    public static boolean showing(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /** Every view under root with this id name, in layout order. */
    public static List<View> views(View root, String idName) {
        List<View> found = new ArrayList<View>();
        // The id is resolved from its name once, against the root's context, then matched
        // throughout the tree.
        collect(root, AppUtils.getViewId(root.getContext(), idName), found);
        return found;
    }

    /**
     * Depth-first pre-order: a view is checked before its children and children in index order,
     * which gives layout order, and the root itself can match.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The texts of the shown text views under root with this id name. */
    public static List<String> texts(View root, String idName) {
        List<String> texts = new ArrayList<String>();
        for (View view : views(root, idName)) {
            // isShown drops views that are hidden themselves or under a hidden ancestor; each
            // match is assumed to be a TextView.
            if (view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The stored categories' names, the default "" one included. */
    public static List<String> categoryNames() {
        List<String> names = new ArrayList<String>();
        // Read from storage through CategoryDao, not from the screen, so it reflects what was
        // saved whatever the UI shows.
        for (Category category : CategoryDao.getCategories(RuntimeEnvironment.getApplication())) {
            names.add(category.getName());
        }
        return names;
    }

    /** A finger held on the view (its local x, y) past the long-press timeout, then lifted. */
    public static void longPress(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock moves by the tap timeout plus the long-press timeout plus a 100 ms
        // margin, so the long-press check the down event posts runs while the finger is still
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()
                + ViewConfiguration.getLongPressTimeout() + 100));
        // The up event's time of 1000 ms sits after the down at 0, matching a finger that was
        // held.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on the view at its local x, y. */
    public static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows 50 ms later with no looper time passing between, so no long-press check
        // can run and the view sees a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public static void idle() {
        // Runs only what is due at the current looper time; the clock is not advanced, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
