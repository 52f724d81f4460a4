/*
 * Handles a button press on a bookmarks fragment's dialog by dismissing the dialog and clearing
 * the fragment's pending-URL state, resetting hasPendingUrl, pendingDialogShown and pendingUrl
 * together in one step.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.DialogInterface;

final class BookmarksResetListener implements DialogInterface.OnClickListener {
    final BookmarksFragment fragment;

    private BookmarksResetListener(BookmarksFragment bookmarksFragment) {
        this.fragment = bookmarksFragment;
    }

    BookmarksResetListener(BookmarksFragment bookmarksFragment, byte b) {
        this(bookmarksFragment);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.hasPendingUrl = false;
        fragment.pendingDialogShown = false;
        fragment.pendingUrl = "";
    }
}
