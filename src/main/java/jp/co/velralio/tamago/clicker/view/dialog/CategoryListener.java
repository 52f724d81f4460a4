package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Callback for a name change or for cancelling the edit.
 */
public interface CategoryListener {
	public void onNameChanged(String name);

	public void onCancelled();
}
