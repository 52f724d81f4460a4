/*
 * Asks for a new category name, caps input at 32 characters, and keeps Save enabled only while the
 * trimmed text is non-empty. Save stores the name through CategoryDao.addCategory and reports it
 * to the target fragment as an ItemListener; Cancel reports onAddCancelled. The fragment is
 * retained, and the typed text survives recreation because onSaveInstanceState writes it into the
 * arguments bundle, which onCreateDialog reads back. A target fragment must be set before showing.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Dialog fragment for creating a new category
 */

public final class AddCategoryDialog extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnShowListener, TextWatcher {
    EditText categoryText;
    /**
     * Kept so updateSaveButton can reach the positive button.
     */
    AlertDialog dialog = null;

    public static AddCategoryDialog newInstance() {
        AddCategoryDialog dialog = new AddCategoryDialog();
        // An empty bundle is always attached so onSaveInstanceState can write into getArguments()
        // without a null check.
        Bundle dialogInput = new Bundle();
        dialog.setArguments(dialogInput);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {

        String savedString = null;
        if (getArguments() != null) {
            // Holds text stored by onSaveInstanceState before a recreation.
            savedString = getArguments().getString("textInput");
        }
        FragmentActivity fragmentActivity = getTargetFragment().getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragmentActivity);
        LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
        View dialogView = inflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_dialog_addcategory"), null);
        categoryText = (EditText) dialogView.findViewById(AppUtils.getViewId(getActivity(), "zclicker_categoryText"));

        // set the length limit
        int maxLength = 32;
        // Input beyond 32 characters, typed or pasted, is cut off by the filter.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        categoryText.setFilters(FilterArray);

        if (savedString != null) {
            categoryText.setText("");
            categoryText.append(savedString);
        }
        // The watcher is added after the restore, because text changes before this point would
        // call updateSaveButton while dialog is still null.
        categoryText.addTextChangedListener(this);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setTitle(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_new_category"));
        dialogBuilder.setMessage(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_enter_new_category"));
        dialogBuilder.setPositiveButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_save_bookmark_action"), this);
        dialogBuilder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_cancel"), this);

        dialog = dialogBuilder.create();
        // The soft keyboard opens together with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The positive button is reachable only once the dialog is shown, so the first Save state
        // is set in onShow.
        dialog.setOnShowListener(this);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Set before super.onCreate so the same instance, with its fields, is kept across
        // configuration changes.
        setRetainInstance(true);
        super.onCreate(savedState);
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message so destroying the view of a retained dialog does not close
        // it.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before onCreateDialog the field is null and nothing is saved.
        if (categoryText != null) {
            String input = categoryText.getText().toString();
            getArguments().putString("textInput", input);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case Dialog.BUTTON_POSITIVE:
            String categoryName = categoryText.getText().toString();
            categoryName = categoryName.trim();

            // A blank name after trimming is silently ignored; the Save button is normally
            // disabled in that case anyway.
            if (!categoryName.isEmpty()) {
                long rowId = CategoryDao.addCategory(getActivity(), categoryName);

                // -1 from addCategory is the failure value; on success the trimmed name goes to
                // the listener.
                if (rowId != -1) {
                    // The cast throws if the target does not implement ItemListener.
                    ItemListener listener = (ItemListener) getTargetFragment();
                    if (listener != null) {
                        listener.onCategoryAdded(categoryName);
                    }
                } else {
                    // 0x100000 bytes is 1 MiB: with 512 KiB free the no-space message appears,
                    // with 10 MiB free the database write message.
                    if (AppUtils.getAvailableDataBytes() < 0x100000) {
                        // Not enough space on device
                        AppUtils.showToast(getActivity(),
                                getString(AppUtils.getStringId(getActivity(),
                                        "zclicker_ids_err_msg_no_disk_space")));
                    } else {
                        // Writing to the database failed
                        AppUtils.showToast(getActivity(),
                                getString(AppUtils.getStringId(getActivity(),
                                        "zclicker_ids_err_msg_cannot_write_db")));
                    }
                }

            }
            break;
        case Dialog.BUTTON_NEGATIVE:
            // Cancel notifies the target through onAddCancelled. The target must implement
            // ItemListener, or the cast throws.
            ItemListener listener = (ItemListener) getTargetFragment();
            if (listener != null) {
                listener.onAddCancelled();
            }
            break;
        }
    }


    @Override
    public void onShow(DialogInterface shownDialog) {
        updateSaveButton();
    }

    /**
     * Example: "   " trims to "" and disables Save; " a " trims to "a" and enables it.
     */
    private void updateSaveButton() {
        String currentInput = categoryText.getText().toString();
        currentInput = currentInput.trim();

        if (currentInput.equals("")) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit rechecks the trimmed text.
        updateSaveButton();
    }


}
