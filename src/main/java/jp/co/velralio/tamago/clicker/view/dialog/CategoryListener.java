package jp.co.velralio.tamago.clicker.view.dialog;

/**
 * Callback for a link bookmarked in a category or removed from its categories.
 */
public interface CategoryListener {
	public void onBookmarked(String category);

	public void onUnbookmarked();
}
