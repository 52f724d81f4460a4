/*
 * Dialog click handler that dismisses the dialog whichever button was pressed; the stored parent
 * fragment is never read.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final BookmarksFragment bookmarksFragment;

    private DismissClickListener(final BookmarksFragment parent) {
        this.bookmarksFragment = parent;
    }

    /**
     * The byte argument is ignored.
     */
    DismissClickListener(final BookmarksFragment parent, final byte ignored) {
        this(parent);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
