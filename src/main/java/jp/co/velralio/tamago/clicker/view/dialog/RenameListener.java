package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Notified by the rename category dialog when a category was renamed.
 * 
 */
public interface RenameListener {
	/** Notify that a category was renamed */
	public void onCategoryRenamed(String categoryName);
}
