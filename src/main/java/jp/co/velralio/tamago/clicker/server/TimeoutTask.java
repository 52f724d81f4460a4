/*
 * Timer task that fires 2 seconds after LongUrlTask starts resolving and, only if the task is
 * still running, posts ShowDialogRunnable to the UI thread.
 */
package jp.co.velralio.tamago.clicker.server;

import java.util.TimerTask;

/**
 * 短縮URLの解決処理の処理中にダイアログを表示するタスクです
 */
final class TimeoutTask extends TimerTask {
    /** タスクを実行するLongUrlTask本体 */
    final LongUrlTask owner;

    /**
     * タスクを生成します
     * @param owner タスクを実行するLongUrlTask本体
     */
    TimeoutTask(LongUrlTask owner) {
        super();
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        //処理終了してる場合
        if (owner.running == false) {
            return;
        }

        //プログレスダイアログを表示
        owner.activity.runOnUiThread(new ShowDialogRunnable(this));

        // プログレスダイアログ表示タイマーを解除
        if (owner.startTimer != null) {
            // Cancelling its own timer from inside run makes this the timer's last execution.
            owner.startTimer.cancel();
            owner.startTimer = null;
        }
    }
}
