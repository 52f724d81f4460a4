/*
 * Error dialog fragment that shows one of two title and message pairs, chosen by a flag that
 * newInstance stores in the fragment arguments and onCreateDialog reads back. Both the OK button
 * and cancelling call onErrorAcknowledged on the target fragment. The target must implement
 * ErrorDialogListener or the cast fails, and with no target set nothing is notified. Touching
 * outside the dialog does not close it.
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
import android.widget.TextView;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Shows the Processing Error Dialog
 * 
 */
public final class ProcessErrorDialog extends DialogFragment implements
                                                              DialogInterface.OnClickListener {
	
	boolean serverError;
	
	/** Create an instance */
	public static ProcessErrorDialog newInstance(boolean serverError) {
		ProcessErrorDialog f = new ProcessErrorDialog();
		Bundle args = new Bundle();
		// The key "error" must match the one read in onCreateDialog, and keeping the flag in the
		// arguments lets it survive fragment re-creation.
		args.putBoolean("error", serverError);
		f.setArguments(args);
		return f;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// With no arguments, serverError keeps its default of false, so the detection-failed texts
		// are shown.
		if(getArguments() != null){
			serverError = getArguments().getBoolean("error");
		}
		
		FragmentActivity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater adbInflater = LayoutInflater.from(activity);
		View dialogContent = adbInflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_dialog_error"),
				null);
		
		TextView errorTitle = (TextView) dialogContent.findViewById(AppUtils.getViewId(getActivity(), "zclicker_errorTitle"));
		TextView errorMessage = (TextView) dialogContent.findViewById(AppUtils.getViewId(getActivity(), "zclicker_errorMessage"));
		
		if(serverError){
			errorTitle.setText(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_server_error"));
			errorMessage.setText(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_server_error_msg"));
		}else{
			errorTitle.setText(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_detection_failed"));
			errorMessage.setText(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_recog_error_msg"));
		}
		
		builder.setView(dialogContent);
		builder.setPositiveButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_ok"), this);
		// A cancel, such as the back key, ends in onCancel, so the parent hears the same
		// acknowledgement as for OK.
		builder.setOnCancelListener(this);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:

			ErrorDialogListener parent = (ErrorDialogListener) getTargetFragment();
			if (parent != null) {
				parent.onErrorAcknowledged();
			}
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}

		// The dialog closes for any button, but only the positive button notifies the parent.
		dialog.dismiss();
	}

	/**
	 * When dialog is cancelled inform parent
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		ErrorDialogListener parent = (ErrorDialogListener) getTargetFragment();
		if (parent != null) {
			parent.onErrorAcknowledged();
		}
		// The superclass call keeps DialogFragment's own cancel handling after the parent is told.
		super.onCancel(dialog);
	}
}
