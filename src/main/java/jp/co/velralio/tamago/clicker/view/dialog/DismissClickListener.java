/*
 * Button click handler that dismisses whichever dialog it is attached to, using the dialog passed
 * to onClick rather than the stored field.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.content.DialogInterface;

/**
 * DismissClickListener class is used to dismiss the dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    final RenameCategoryDialog dialog;

    DismissClickListener(RenameCategoryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface clickedDialog, int which) {
        clickedDialog.dismiss();
    }
}
