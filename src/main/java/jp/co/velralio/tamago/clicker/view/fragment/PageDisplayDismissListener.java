/*
 * Closes a page display fragment's dialog on any button press and leaves the fragment's error
 * state alone, unlike the reset listener, which also clears hasUrlError, errorShown and
 * pendingErrorMessage.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.DialogInterface;

final class PageDisplayDismissListener implements DialogInterface.OnClickListener {
    final PageDisplayFragment fragment;

    private PageDisplayDismissListener(PageDisplayFragment pageDisplayFragment) {
        this.fragment = pageDisplayFragment;
    }

    PageDisplayDismissListener(PageDisplayFragment pageDisplayFragment, byte b) {
        this(pageDisplayFragment);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
