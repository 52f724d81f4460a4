/*
 * Cancel handler for a bookmarks dialog: it dismisses the dialog, then resets three pending-URL
 * fields on the parent BookmarksFragment, clearing both flags and the stored URL.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.DialogInterface;

/** Cancel handler for the bookmarks dialog. */
final class BookmarksCancelListener implements DialogInterface.OnCancelListener {
    final BookmarksFragment bookmarksFragment;

    private BookmarksCancelListener(final BookmarksFragment parent) {
        this.bookmarksFragment = parent;
    }

    /**
     * The byte argument is ignored; this constructor only delegates to the private one.
     */
    BookmarksCancelListener(final BookmarksFragment parent, final byte ignored) {
        this(parent);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        dialog.dismiss();

        // Reset state
        this.bookmarksFragment.hasPendingUrl = false;
        this.bookmarksFragment.pendingDialogShown = false;
        this.bookmarksFragment.pendingUrl = "";
    }
}
