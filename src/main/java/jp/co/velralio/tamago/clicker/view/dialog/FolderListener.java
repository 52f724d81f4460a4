package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Callback for renaming or deleting a category by name.
 */
public interface FolderListener {
	public void onRenameRequested(String name);
	public void onDeleteRequested(String name);
}
