/*
 * Configures and shows the owning LongUrlTask's progress dialog on the UI thread. TimeoutTask
 * posts it once resolution has taken 2 seconds.
 */
package jp.co.velralio.tamago.clicker.server;

import android.content.DialogInterface;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * プログレスダイアログを表示するオブジェクトです
 */
final class ShowDialogRunnable implements Runnable {
    /** このクラスをインスタンス化したTimeoutTask */
    final TimeoutTask timeoutTask;

    /**
     * このクラスをインスタンス化します
     * @param timeoutTask このクラスをインスタンス化したTimeoutTask
     */
    ShowDialogRunnable(TimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        LongUrlTask owner = timeoutTask.owner;
        // プログレスダイアログ表示
        owner.progressDialog.setCancelable(true);
        owner.progressDialog.setCanceledOnTouchOutside(false);
        owner.progressDialog.setIndeterminate(false);

        // The message and button labels are looked up by resource name through
        // AppUtils.getStringId.
        owner.progressDialog.setMessage(
            owner.activity.getString(AppUtils.getStringId(owner.activity, "zclicker_ids_lbl_retrieve_long_url"))
        );

        owner.progressDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            owner.activity.getString(AppUtils.getStringId(owner.activity, "zclicker_ids_lbl_cancel")),
            owner
        );
        owner.progressDialog.setOnCancelListener(owner);

        owner.progressDialog.show();
    }
}
