/*
 * Runs on the UI thread after the connection timer of a LongUrlTask fires. It fills the owner's
 * error message, closes its progress dialog and reports the error to the owner's listener.
 */
package jp.co.velralio.tamago.clicker.server;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * エラーをリスナに通知するオブジェクトです
 */
final class ErrorRunnable implements Runnable {
    /** このクラスをインスタンス化したErrorTimeoutTask */
    final ErrorTimeoutTask timeoutTask;

    /**
     * このクラスをインスタンス化します
     * @param timeoutTask このクラスをインスタンス化したErrorTimeoutTask
     */
    ErrorRunnable(ErrorTimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        // エラーメッセージ設定
        timeoutTask.owner.errorMessage = timeoutTask.owner.activity.getString(
            AppUtils.getStringId(timeoutTask.owner.activity, "zclicker_ids_err_msg_cannot_open_link")
        );
        // プログレスダイアログが表示されている場合は閉じる
        if (timeoutTask.owner.progressDialog != null && timeoutTask.owner.progressDialog.isShowing()) {
            // isShowing is checked first because the timer can fire before the 2-second dialog
            // timer has shown the dialog.
            timeoutTask.owner.progressDialog.dismiss();
        }

        timeoutTask.owner.listener.onError(timeoutTask.owner.errorMessage);
    }
}
