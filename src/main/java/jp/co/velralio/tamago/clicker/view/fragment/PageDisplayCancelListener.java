/*
 * Runs when a page display fragment's dialog is cancelled rather than answered by a button,
 * dismissing it and clearing the fragment's URL error flag, its shown flag and the stored error
 * message together.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.DialogInterface;

final class PageDisplayCancelListener implements DialogInterface.OnCancelListener {
    final PageDisplayFragment fragment;

    private PageDisplayCancelListener(PageDisplayFragment pageDisplayFragment) {
        this.fragment = pageDisplayFragment;
    }

    PageDisplayCancelListener(PageDisplayFragment pageDisplayFragment, byte b) {
        this(pageDisplayFragment);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        this.fragment.hasUrlError = false;
        this.fragment.errorShown = false;
        this.fragment.pendingErrorMessage = "";
    }
}
