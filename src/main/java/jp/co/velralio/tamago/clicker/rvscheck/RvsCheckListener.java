package jp.co.velralio.tamago.clicker.rvscheck;

/**
 * RVSサーバをチェックするタスクから通知を受けるためのリスナです
 */
public interface RvsCheckListener {
    /**
     * タスクが開始されたことを通知します
     */
    public void onCheckStarted();

    /**
     * タスクが終了したことを通知します
     * @param result RVSサーバの状態
     */
    public void onCheckFinished(RvsState result);
}
