package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Callback for choosing an item by value and then confirming.
 */
public interface ItemListener {
	public void onItemSelected(String selected);

	public void onConfirm();
}
