/*
 * Dialog fragment for renaming a category. newInstance stores the old name only when it is
 * non-empty. onCreateDialog prefills an edit field limited to 32 characters, and onTextChanged
 * disables Save while the trimmed text is blank. On Save, the trimmed new name and the old name go
 * to CategoryDao.renameCategory: a duplicate shows an OK dialog, a failed write shows a toast, and
 * success notifies the target fragment as a RenameListener. A target fragment must be set before
 * the dialog is created, because its activity builds the dialog.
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
import android.widget.Button;
import android.widget.EditText;
import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.util.AppUtils;

public final class RenameCategoryDialog extends DialogFragment implements
                                                              DialogInterface.OnClickListener, TextWatcher {

	EditText categoryNameField;
	String categoryName;
	/**
	 * Kept so that onTextChanged can reach the positive button, and assigned only when
	 * onCreateDialog builds the dialog.
	 */
	AlertDialog alertDialog = null;
	
	/** Create an instance */
	public static RenameCategoryDialog newInstance(String categoryName) {
		RenameCategoryDialog f = new RenameCategoryDialog();
		// A null or empty name leaves the arguments unset, so categoryName stays null and the
		// field starts blank.
		if(categoryName != null && !categoryName.isEmpty()){
			Bundle args = new Bundle();
			args.putString("categoryName", categoryName);
			f.setArguments(args);
		}
		return f;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		if(getArguments() != null){
			categoryName = getArguments().getString("categoryName");
		}
		// Requires a target fragment; without one this call throws.
		FragmentActivity activity = getTargetFragment().getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater adbInflater = LayoutInflater.from(activity);
		View dialogContent = adbInflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_dialog_renamecategory"),
				null);
		
		categoryNameField = (EditText) dialogContent.findViewById(AppUtils.getViewId(getActivity(), "zclicker_categoryName"));
		InputFilter[] inputFilters = new InputFilter[1];
        // The filter cuts longer typed or pasted input, so the name can have at most 32
        // characters.
        inputFilters[0] = new InputFilter.LengthFilter(32);
        categoryNameField.setFilters(inputFilters);
		if (categoryName != null) {
			categoryNameField.setText(categoryName);
			categoryNameField.setSelection(categoryName.length());
		}
		// The listener is added after the prefill, so setText does not call onTextChanged while
		// alertDialog is still null.
		categoryNameField.addTextChangedListener(this);
		builder.setView(dialogContent);
		builder.setTitle(String.format(getString(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_rename_category")), categoryName));
		builder.setPositiveButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_save_bookmark_action"), this);
		builder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_cancel"), this);		

		alertDialog = builder.create();
		// Keeps the soft keyboard showing while the dialog is open.
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String renamedCategoryName;
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Trimmed, so " Food " becomes "Food"; a blank result, or one equal to the old name,
			// skips the DAO call.
			renamedCategoryName = categoryNameField.getText().toString().trim();
			if (!renamedCategoryName.isEmpty() && !renamedCategoryName.equals(categoryName)) {
				// Rename the category
				int retCode = CategoryDao.renameCategory(getActivity(), categoryName, renamedCategoryName);
				// renameCategory returns -2 for an existing name and -1 for a failed write; any
				// other value counts as success.
				if (retCode == -2) {
					// A category with this name already exists
					AppUtils.showOkDialog(getActivity(),
							new DismissClickListener(this),
					        getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_duplicate_category")));
				} else if (retCode == -1) {
					// Saving failed; report low disk space when less than 1 MB is free
					if (AppUtils.getAvailableDataBytes() < 1048576L) {
						AppUtils.showToast(
								getActivity(),
								getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_no_disk_space")));
					} else {
						AppUtils.showToast(
								getActivity(),
								getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_cannot_write_db")));
					}
				} else {
					// The target receives the trimmed new name, not the raw field text.
					RenameListener parent = (RenameListener) getTargetFragment();
					if (parent != null) {
						parent.onCategoryRenamed(renamedCategoryName);
					}
				}
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

	/**
	 * Empty because only onTextChanged is needed, but TextWatcher requires all three methods.
	 */
	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only text counts as empty, matching the trim in onClick, so "   " keeps Save
		// disabled.
		if (categoryNameField.getText().toString().trim()
				.equals("")) {
			Button btnPositive = alertDialog
					.getButton(DialogInterface.BUTTON_POSITIVE);

			btnPositive.setEnabled(false);
		} else {
			Button btnPositive = alertDialog
					.getButton(DialogInterface.BUTTON_POSITIVE);

			btnPositive.setEnabled(true);
		}
	}
	
}
