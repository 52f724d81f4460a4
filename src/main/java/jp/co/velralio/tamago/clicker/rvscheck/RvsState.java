package jp.co.velralio.tamago.clicker.rvscheck;

/**
 * RVSサーバのチェック状態を表す列挙型です。<br>
 *
 */
public enum RvsState {
    /**
     * RVSサーバは使用可能です
     */
    RVS_OK,
    /**
     * RVSサーバは使用不可能です
     */
    RVS_NG,

    /**
     * チェック中です
     */
    IN_PROGRESS,

    /**
     * チェック状態が未設定です
     */
    NOT_SET;
}
