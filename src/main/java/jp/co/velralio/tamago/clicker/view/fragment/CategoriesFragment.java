/*
 * Shows the categories read from CategoryDao in a grid, each with its link count and up to three
 * page ids from its last links, and lets the user open, rename or delete one. onCreate and
 * reloadCategories both rebuild the categories list, which the CategoryAdapter created in
 * onCreateView reads directly, so a rebuild shows up after notifyDataSetChanged. A long click
 * stores selectedPosition and opens EditCategoryDialog, whose rename and delete requests come back
 * through the FolderListener and RenameListener callbacks. The rename result and the delete
 * confirmation both find their category through selectedPosition, and the delete AlertDialog sends
 * its buttons to onClick.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.category.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.util.ActivityTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.adapter.CategoryAdapter;
import jp.co.velralio.tamago.clicker.view.dialog.EditCategoryDialog;
import jp.co.velralio.tamago.clicker.view.dialog.FolderListener;
import jp.co.velralio.tamago.clicker.view.dialog.RenameCategoryDialog;
import jp.co.velralio.tamago.clicker.view.dialog.RenameListener;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;
import jp.co.velralio.tamago.clicker.view.host.BaseTabActivity;

public final class CategoriesFragment extends Fragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FolderListener, RenameListener {

    GridView gridView;

    TextView emptyLabel;

    /**
     * The adapter holds this same list instance, so refreshes clear it and add to it rather than
     * assigning a new list; the only reassignment is onCreate's restore branch, which runs before
     * onCreateView creates the adapter.
     */
    List<Category> categories = new ArrayList<Category>();

    CategoryAdapter adapter;

    /**
     * Index into categories of the last long-clicked item, written by onItemLongClick and read
     * later by onCategoryRenamed and the delete button, so it points at the right category only
     * while the list keeps its order in between.
     */
    int selectedPosition;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so categories and selectedPosition
        // keep their values without going through the bundle.
        setRetainInstance(true);
        if (savedInstanceState == null) {
            clearCategories();
            final List<Category> all = CategoryDao.getCategories(getActivity());
            if (all != null) {
                for (Category category : all) {
                    int linkCount = 0;
                    final List<Link> links = LinkCategoryHelper.getLinksByCategoryId(getActivity(), category.getCategoryId());
                    // Categories with an empty name are skipped entirely: they are neither shown
                    // nor counted.
                    if (!category.getName().isEmpty()) {
                        // With no link list the count stays 0 and the slots are left as they were.
                        if (links != null) {
                            linkCount = links.size();
                            fillRecentLinkSlots(category, links);
                        }
                        category.setCount(linkCount);
                        categories.add(category);
                    }
                }

            }
            // On first creation the adapter is still null because onCreateView has not run; the
            // filled list is picked up when the adapter is built there.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                updateVisibility();
            }
        } else {
            // The restored list is the copy written by onSaveInstanceState under the same key.
            categories = savedInstanceState.getParcelableArrayList("categoryParcels");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        clearCategories();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Update Title bar
        getActivity().setTitle(
                getActivity().getString(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_collection")));
        // The hosting activity must sit inside a BaseTabActivity, because getParent() is cast
        // without a check.
        final BaseTabActivity tabActivity = (BaseTabActivity) getActivity().getParent();
        tabActivity.hideBackButton();

        // Reloading on every resume makes renames and deletions made while another screen was
        // shown appear here.
        reloadCategories();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The raw cast works because categories is always an ArrayList, either the initial one or
        // the one returned by getParcelableArrayList.
        outState.putParcelableArrayList("categoryParcels", (ArrayList) categories);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_fragment_categories"),
                container, false);

        adapter = new CategoryAdapter(getActivity(), categories);

        // Compute best width of grid items
        final Point displaySize = AppUtils.getDisplaySize(getActivity());
        final int minimumVertical = getResources().getDimensionPixelSize(
                AppUtils.getDimenId(getActivity(), "zclicker_categories_grid_vertical_space"));
        final Point point = AppUtils.getDisplaySize(getActivity());
        // Item width is the preferred dimension capped at half the display width, which guarantees
        // at least two columns below.
        final int maxPreferredWidth = Math.min(
                getResources().getDimensionPixelSize(
                        AppUtils.getDimenId(getActivity(), "zclicker_categories_preferred_width")), point.x >> 1);

        // Resize children
        adapter.setThumbnailWidth(maxPreferredWidth);

        // Initialize child views
        gridView = (GridView) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_categoriesGridView"));
        // Example: a 1080 px wide display with a 400 px preferred width gives min(400, 540) = 400
        // and 1080 / 400 = 2 columns; a 700 px preference is capped to 540, also giving 2 columns.
        gridView.setNumColumns(displaySize.x / maxPreferredWidth);
        gridView.setVerticalSpacing(minimumVertical);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        emptyLabel = (TextView) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_emptyCategoriesLabel"));
        emptyLabel.setTextColor(AppUtils.getCustomFontColor(getActivity()));

        // updateVisibility needs both gridView and emptyLabel, which exist only from this point
        // on; that is why the other callers check the adapter first.
        updateVisibility();

        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateVisibility() {
        if (categories.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slots are filled from the end of the list backwards, so slot 0 holds the last link's page
     * id. Example: links [A, B] give slot 0 = B's page id, slot 1 = A's, slot 2 = -1.
     */
    private static void fillRecentLinkSlots(Category category, List<Link> links) {
        for (int i = 0; i < 3; ++i) {
            // Resetting to -1 first means a slot with no matching link never keeps a value from an
            // earlier fill.
            category.setSlot(i, -1);
            if (links.size() - 1 - i >= 0) {
                category.setSlot(i, links.get(links.size() - 1 - i).getPageId());
            }
        }
    }

    /**
     * Clear main categories
     */
    private void clearCategories() {
        categories.clear();
    }

    /**
     * Reload main categories
     */
    private void reloadCategories() {
        // Clearing first keeps a reload from appending duplicates to the adapter's list.
        categories.clear();

        final List<Category> all = CategoryDao.getCategories(getActivity());
        if (all != null) {
            for (Category category : all) {
                int linkCount = 0;
                final List<Link> links = LinkCategoryHelper.getLinksByCategoryId(getActivity(), category.getCategoryId());
                if (!category.getName().isEmpty()) {
                    if (links != null) {
                        linkCount = links.size();
                        fillRecentLinkSlots(category, links);
                    }
                    category.setCount(linkCount);
                    categories.add(category);
                }
            }

        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateVisibility();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The overlay is removed before the bookmarks screen replaces this one.
        ActivityTracker.removeImmersiveOverlay();

        final Intent intent = new Intent();
        // Only the category name goes to BookmarksFragment, as an argument with allBookmarks set
        // to true.
        intent.putExtra("category", adapter.getItem(position).getName());
        intent.putExtra("allBookmarks", true);

        // Show fragment
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final Fragment fragment = new BookmarksFragment();
        fragment.setArguments(intent.getExtras());
        activity.showFragment(fragment);
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;

        EditCategoryDialog dialog = EditCategoryDialog.newInstance(categories.get(position).getName());
        // Making this fragment the dialog's target is how the dialog's rename and delete requests
        // reach the callbacks below.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "EditCategoryDialog");

        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    @Override
    public final void onRenameRequested(String category) {
        // Prompt user for new name
        final RenameCategoryDialog dialog = RenameCategoryDialog.newInstance(category);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "RenameCategoryDialog");
    }

    @Override
    public final void onDeleteRequested(String category) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String
                .format(getString(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_delete_category")),
                        category));
        builder.setMessage(String.format(
                getString(AppUtils.getStringId(getActivity(), "zclicker_ids_conf_delete_category")),
                category));
        // Both buttons call this fragment's onClick, which tells them apart by the button value.
        builder.setPositiveButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_delete"), this);
        builder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_cancel"), this);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public final void onCategoryRenamed(String category) {
        // The category is looked up by the position saved on the long click, not by the new name.
        final Category categoryModel = categories.get(selectedPosition);

        categoryModel.setName(category);

        final List<Link> links = LinkCategoryHelper.getLinksByCategoryId(getActivity(), categoryModel.getCategoryId());
        if (links != null) {
            fillRecentLinkSlots(categoryModel, links);
        }

        // The list is then rebuilt from CategoryDao, which recomputes counts and slots for every
        // category.
        reloadCategories();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Delete the category
            case DialogInterface.BUTTON_POSITIVE:
                // deleteCategory returns an error string, and an empty string means success. An
                // error is shown in a toast, and the list is reloaded either way.
                final String err = CategoryDao.deleteCategory(getActivity(), categories.get(selectedPosition).getName());
                if (!err.equals("")) {
                    // The toast shows CategoryDao.getLastError(), not the returned err string.
                    AppUtils.showToast(getActivity(), CategoryDao.getLastError());
                }
                reloadCategories();
                break;
            // Keep the category
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                // Any button other than positive or negative is only logged.
                Log.e(AppConstants.TAG, String.format("(%s) action not supported", CategoriesFragment.class.getSimpleName()));
                break;
        }
    }

}
