package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Passes choice events between the processing error dialog and its parent.
 * 
 */
public interface ErrorDialogListener {
	/** Notify that the operation was acknowledged */
	public void onErrorAcknowledged();
}
