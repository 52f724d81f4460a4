package jp.co.velralio.tamago.clicker.server;

/**
 * 短縮URLを解決した結果を通知するリスナです
 */
public interface LongUrlListener {
    /**
     * 処理の正常終了を通知します
     * @param longUrl 解決したURL
     */
    public void onResolved(String longUrl);

    /**
     * 処理の異常終了を通知します
     * @param errorMessage エラーメッセージ
     */
    public void onError(String errorMessage);

    /**
     * 処理の中断を通知します
     */
    public void onAborted();
}
