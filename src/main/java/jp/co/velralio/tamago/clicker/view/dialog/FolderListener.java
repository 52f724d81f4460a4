package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Callback for opening a folder by id or deleting one by name.
 */
public interface FolderListener {
	public void onFolderOpened(String id);
	public void onFolderDeleted(String name);
}
