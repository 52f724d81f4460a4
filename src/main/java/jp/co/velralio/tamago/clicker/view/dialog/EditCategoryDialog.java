/*
 * Shows rename and delete buttons for one category, named in the title, and forwards the choice to
 * the target fragment as a FolderListener before dismissing. The name comes from the arguments
 * bundle, and the target fragment supplies the activity used as the builder context, so it must be
 * set before showing.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Dialog fragment for renaming or deleting a category
 */
public final class EditCategoryDialog extends DialogFragment implements DialogInterface.OnClickListener,
        View.OnClickListener {
    String categoryName;
    AlertDialog dialog = null;

    public static EditCategoryDialog newInstance(String categoryName) {
        EditCategoryDialog frag = new EditCategoryDialog();
        // A null or empty name leaves the arguments unset, so categoryName stays null in
        // onCreateDialog.
        if (categoryName != null && !categoryName.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("categoryName", categoryName);
            frag.setArguments(args);
        }
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle dialogState) {
        if (getArguments() != null) {
            categoryName = getArguments().getString("categoryName");
        }
        Fragment targetFragment = getTargetFragment();
        // The target fragment's activity is the builder context, so a missing target fails here.
        FragmentActivity fragmentActivity = targetFragment.getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragmentActivity);

        LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
        View dialogView = inflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_dialog_editcategory"), null);

        Button renameButton = (Button) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_renameButton"));
        renameButton.setOnClickListener(this);
        Button deleteButton = (Button) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_deleteButton"));
        deleteButton.setOnClickListener(this);

        dialogBuilder.setView(dialogView);

        // The title string resource is a format pattern filled with the category name.
        String message = String.format(getString(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_edit_category")), categoryName);
        dialogBuilder.setTitle(message);

        dialogBuilder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_cancel"), this);

        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Rename is reported as onRenameRequested and delete as onDeleteRequested. Without a
        // FolderListener target, the click only dismisses.
        FolderListener listener = null;
        if (getTargetFragment() instanceof FolderListener) {
            listener = (FolderListener) getTargetFragment();
        }
        int id = v.getId();
        if (id == AppUtils.getViewId(getActivity(), "zclicker_renameButton")) {
            if (listener != null) {
                listener.onRenameRequested(categoryName);
            }
        }
        else if (id == AppUtils.getViewId(getActivity(), "zclicker_deleteButton")) {
            if (listener != null) {
                listener.onDeleteRequested(categoryName);
            }
        }

        // The stored dialog field is dismissed after any button, with or without a listener.
        dialog.dismiss();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        // Cancel closes the dialog without notifying the target.
        case Dialog.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        }
    }
}
