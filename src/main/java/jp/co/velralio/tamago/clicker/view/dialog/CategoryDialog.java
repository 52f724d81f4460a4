/*
 * Lets the user bookmark a link under a category picked from a spinner filled from CategoryDao,
 * add a category through AddCategoryDialog, or remove the bookmark. As AddCategoryDialog's target
 * it implements ItemListener: a new name is merged into the spinner's list and selected, and a
 * cancel with no categories closes this dialog. Bookmark results go to the target fragment as a
 * CategoryListener. addCategoryShown is saved with the instance state and limits how often onStart
 * opens AddCategoryDialog on its own.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.category.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Link;

/**
 * Dialog fragment for choosing a category to bookmark a link in, adding a
 * category, or removing the bookmark.
 */

public final class CategoryDialog extends DialogFragment implements DialogInterface.OnClickListener,
        View.OnClickListener, ItemListener {
    /**
     * Wraps categoryNames; onCategoryAdded changes that list and then notifies this adapter.
     */
    ArrayAdapter<String> categoryAdapter;
    /**
     * The link from the arguments; its note holds the current category name and is updated here
     * after bookmarking or removal.
     */
    Link currentLink;
    List<String> categoryNames;
    Spinner categorySpinner;
    Button bookmarkButton;
    Button unbookmarkButton;
    ImageButton addIconButton;
    LinearLayout spinnerLayout;
    /**
     * True once AddCategoryDialog has been shown; read by onStart and saved in
     * onSaveInstanceState.
     */
    boolean addCategoryShown;

    /**
     * Returns null for a null link, so callers must check the result before showing it.
     */
    public static CategoryDialog newInstance(Link link) {
        CategoryDialog frag = null;
        if (link != null) {
            frag = new CategoryDialog();
            Bundle args = new Bundle();
            args.putParcelable("link", link);
            frag.setArguments(args);
        }
        return frag;
    }

    @Override
    public void onCreate(Bundle dialogState) {
        super.onCreate(dialogState);

        // Read in onCreate so it is set before onCreateDialog uses it.
        currentLink = getArguments().getParcelable("link");
        if (dialogState != null) {
            addCategoryShown = dialogState.getBoolean("hasAddCatDialog");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putBoolean("hasAddCatDialog", addCategoryShown);
    }

    @Override
    public Dialog onCreateDialog(Bundle dialogState) {

        // Unlike the sibling dialogs, this one uses its own activity, not the target's.
        FragmentActivity fragmentActivity = getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragmentActivity);

        LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
        // use the custom view for the spinner
        View dialogView = inflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_dialog_setcategory"),
                null);

        spinnerLayout = (LinearLayout) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_spinnerLayout"));
        categorySpinner = (Spinner) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_categoryList"));

        categoryNames = new ArrayList<String>();

        // A null result is treated as an empty list.
        List<Category> categoryList = CategoryDao.getCategories(fragmentActivity);

        if (categoryList != null) {
            for (Category cat : categoryList) {
                // skip categories with an empty name
                if (!cat.getName().isEmpty()) {
                    categoryNames.add(cat.getName());
                }
            }
        }
        categoryAdapter = new ArrayAdapter<String>(getActivity(),
                AppUtils.getLayoutId(getActivity(), "zclicker_dialog_category_spinner_item"), categoryNames);

        // The dropdown rows use the platform's standard spinner item layout.
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addIconButton = (ImageButton) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_addIcon"));
        addIconButton.setOnClickListener(this);
        categorySpinner.setAdapter(categoryAdapter);
        // A bookmarked link preselects its note's name, matched exactly; otherwise the last name
        // is chosen, e.g. three names give position 2.
        if (currentLink.hasNote()) {
            int pos = categoryAdapter.getPosition(currentLink.getNote());
            categorySpinner.setSelection(pos);
        } else {
            categorySpinner.setSelection(categoryNames.size() - 1);
        }

        bookmarkButton = (Button) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_bookmarkButton"));
        bookmarkButton.setOnClickListener(this);
        unbookmarkButton = (Button) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_unbookmarkButton"));
        unbookmarkButton.setOnClickListener(this);

        // Disable unbookmark button if this entry is not bookmarked
        if ( !currentLink.hasNote() ) {
            unbookmarkButton.setEnabled(false);
        }

        // Disable spinner and bookmark button if category list is empty
        if (categorySpinner.getCount() <= 0) {
            // Only the spinner and the bookmark button are affected; unbookmark and the add icon
            // keep their state.
            setButtonsEnabled(false);
        }
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_collection"));
        alertDialogBuilder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_cancel"), this);

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Since && binds tighter than ||, this reads as a null list, or an empty list with no add
        // dialog shown yet.
        if (categoryNames == null || categoryNames.isEmpty() && !addCategoryShown) {
            AddCategoryDialog addCatDialog = AddCategoryDialog
                    .newInstance();
            // Targeting this fragment routes AddCategoryDialog's save and cancel to onCategoryAdded
            // and onAddCancelled.
            addCatDialog.setTargetFragment(this, 0);
            addCatDialog.show(getFragmentManager(), "AddCategoryDialog");
            addCategoryShown = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        spinnerLayout.removeView(categorySpinner);
    }

    /**
     * Null checks let this run whether or not the views have been created.
     */
    private void setButtonsEnabled(boolean flag) {
        if (categorySpinner != null)
            categorySpinner.setEnabled(flag);
        if (bookmarkButton != null)
            bookmarkButton.setEnabled(flag);
    }

    @Override
    public void onClick(View view) {
        // Without a CategoryListener target every button does nothing. The category is "" when the
        // spinner has no selection.
        if (getTargetFragment() instanceof CategoryListener) {
            CategoryListener listener = (CategoryListener) getTargetFragment();
            String category = "";
            if (categorySpinner.getSelectedItem() != null) {
                category = categorySpinner.getSelectedItem().toString();
            }

            FragmentActivity activity = getActivity();
            Dialog dialog = getDialog();

            int id = view.getId();
            if (id == AppUtils.getViewId(getActivity(), "zclicker_addIcon")) {
                AddCategoryDialog addCategoryDialog = AddCategoryDialog
                        .newInstance();
                addCategoryDialog.setTargetFragment(this, 0);
                addCategoryDialog.show(getFragmentManager(), "AddCategoryDialog");
                addCategoryShown = true;
            }
            else if (id == AppUtils.getViewId(getActivity(), "zclicker_bookmarkButton")) {
                // On success the link's note is updated, the listener told and the dialog closed;
                // on failure the dialog stays open and the same 1 MiB free-space check picks the
                // toast.
                if (LinkCategoryHelper.addLinkToCategory(activity, category, currentLink)) {
                    currentLink.setNote(category); // reflect changes in model
                    listener.onBookmarked(category);
                     //close dialog
                    if (dialog != null) {
                        getDialog().dismiss();
                    }
                } else {
                    if (AppUtils.getAvailableDataBytes() < 0x100000) {
                        // Not enough space on device
                        AppUtils.showToast(getActivity(),
                                getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_no_disk_space")));
                    } else {
                        // Writing to the database failed
                        AppUtils.showToast(getActivity(),
                                getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_cannot_write_db")));
                    }
                }
            }
            else if (id == AppUtils.getViewId(getActivity(), "zclicker_unbookmarkButton")) {
                // The removal result is not checked; the note is cleared and the listener told
                // regardless.
                LinkCategoryHelper.removeLinkFromCategories(activity, currentLink);
                currentLink.setNote((String)null);   // remove from model
                listener.onUnbookmarked();
                 //close dialog
                if (dialog != null) {
                    getDialog().dismiss();
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case Dialog.BUTTON_NEGATIVE:
            // Cancel closes only this dialog and reports nothing.
            dialog.dismiss();
            break;
        }
    }


    @Override
    public void onCategoryAdded(String result) {

        int position = -1;
        // Matches case-insensitively: with ["Work"], adding "work" selects position 0 and adds
        // nothing, while "Home" is appended and selected at position 1.
        for (int i = 0; i < categoryNames.size(); i++) {
            if (categoryNames.get(i).equalsIgnoreCase(result)) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            categoryNames.add(result);
            categoryAdapter.notifyDataSetChanged();
            position = categoryAdapter.getPosition(result);
        }

        categorySpinner.setSelection(position);
        // Either way the list now has at least one name, so the spinner and bookmark button are
        // enabled.
        setButtonsEnabled(true);
    }

    @Override
    public void onAddCancelled() {
        // With nothing to choose from, cancelling the add dialog also closes this one.
        if (categoryNames == null || categoryNames.isEmpty()) {
               this.dismiss();
        }

    }
}
