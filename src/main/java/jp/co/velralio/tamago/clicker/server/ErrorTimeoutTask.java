/*
 * Timer task scheduled 10 seconds into the connect step of LongUrlTask. When it fires, it clears
 * the running flag and cancels the background task. It then posts an ErrorRunnable to the UI
 * thread and stops the dialog timer if it is still pending.
 */
package jp.co.velralio.tamago.clicker.server;

import java.util.TimerTask;

/**
 * 短略化されたURLの展開がタイムアウトした場合にエラーを通知するタイマーです
 */
final class ErrorTimeoutTask extends TimerTask {
    /** タスクを実行するLongUrlTask本体 */
    final LongUrlTask owner;

    /** 非同期処理のインスタンス */
    private LongUrlTask task;

    /**
     * タイムアウトしたらエラーを通知するタイマーを生成します<br>
     * @param owner タスクを実行するLongUrlTask本体
     * @param task 非同期処理本体のインスタンス
     */
    public ErrorTimeoutTask(LongUrlTask owner, LongUrlTask task) {
        super();
        this.owner = owner;
        this.task = task;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        //ステータスを変更
        owner.running = false;
        //非同期処理中止
        task.cancel(true);

        // エラー通知
        owner.activity.runOnUiThread(new ErrorRunnable(this));

        // プログレスダイアログ表示タイマーを解除
        if (owner.startTimer != null) {
            // Stops the progress dialog from appearing after the error has been reported.
            owner.startTimer.cancel();
            owner.startTimer = null;
        }
    }

}
