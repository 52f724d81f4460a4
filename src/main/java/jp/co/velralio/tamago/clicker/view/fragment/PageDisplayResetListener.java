/*
 * Handles a button on a page display fragment's dialog by dismissing it and clearing the URL error
 * state, the same reset the cancel listener does, so pressing a button and cancelling end alike.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.DialogInterface;

final class PageDisplayResetListener implements DialogInterface.OnClickListener {
    final PageDisplayFragment fragment;

    private PageDisplayResetListener(PageDisplayFragment pageDisplayFragment) {
        this.fragment = pageDisplayFragment;
    }

    PageDisplayResetListener(PageDisplayFragment pageDisplayFragment, byte b) {
        this(pageDisplayFragment);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.fragment.hasUrlError = false;
        this.fragment.errorShown = false;
        this.fragment.pendingErrorMessage = "";
    }
}
