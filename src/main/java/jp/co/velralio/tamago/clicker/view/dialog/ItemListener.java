package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Callback for a category added in AddCategoryDialog, or for cancelling it.
 */
public interface ItemListener {
	public void onCategoryAdded(String name);

	public void onAddCancelled();
}
