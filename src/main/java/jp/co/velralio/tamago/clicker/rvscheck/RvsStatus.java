/*
 * Stores the last RVS check state as its enum name in the app's private shared preferences and
 * reads it back. A process-wide enabled flag gates only the reading side. saveStatus and
 * resetStatus write whenever they get non-null arguments, while loadStatus returns NOT_SET
 * whenever the flag is off. A state saved while disabled therefore becomes visible once
 * setEnabled(true) is called.
 */
package jp.co.velralio.tamago.clicker.rvscheck;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * RVSサーバのチェック状態を管理するクラスです
 *
 */
public final class RvsStatus {

    private static RvsStatus instance = null;

    /**
     * Starts false, so loadStatus yields NOT_SET until setEnabled(true) is called.
     */
    private static boolean enabled = false;


    /**
     * このクラスのインスタンスを取得します。<br>
     * @return RvsStatusのインスタンス
     */
    public static RvsStatus getInstance() {
        if (null == instance) {
            instance = new RvsStatus();
        }
        return instance;
    }

    /**
     * 本クラスが有効かどうかを取得します。<br>
     * 本クラスが有効な場合のみ状態情報が保持されます。<br>
     * 
     * @return 本クラスが有効な場合はtrue、無効な場合はfalse
     */
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * 本クラスを有効／無効にします。<br>
     * 本クラスが有効な場合のみ状態情報が保持されます。<br>
     * 
     * @param enabled このクラスを有効化する場合はtrue、無効化する場合はfalse
     */
    public static void setEnabled(boolean enabled) {
        RvsStatus.enabled = enabled;
    }

    /**
     * RVSサーバのチェック状態を保存します。<br>
     *
     * @param status RVSサーバのチェック状態
     * @param context {@link Context}
     */
    public static void saveStatus(RvsState status, Context context) {
        // A null context or status is ignored and nothing is written.
        if (context == null || status == null) {
            return;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences",
                Context.MODE_PRIVATE
        );

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("RVSServerCheckingStatus", status.name());
        // commit writes before returning, so a loadStatus right after this sees the new name.
        editor.commit();
    }

    /**
     * RVSサーバのチェック状態を取得します。<br>
     * 本クラスが無効な場合は{@link RvsState#NOT_SET}を返します。<br>
     *
     * @param context {@link Context}
     * @return RVSサーバのチェック状態
     */
    public static RvsState loadStatus(Context context) {
        RvsState status = RvsState.NOT_SET;

        if (enabled && context != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "jp.co.velralio.tamago.clicker_preferences",
                    Context.MODE_PRIVATE
            );

            // A missing key falls back to the name of NOT_SET. valueOf needs an exact constant
            // name such as "RVS_OK", as written by saveStatus.
            String txtStatus = sharedPrefs.getString("RVSServerCheckingStatus", RvsState.NOT_SET.name());

            if (txtStatus != null) {
                status = RvsState.valueOf(txtStatus);
            }
        }

        return status;
    }

    /**
     * RVSサーバのチェック状態を未チェック（NOT_SET）にリセットします。<br>
     * 
     * @param context {@link Context}
     */
    public static void resetStatus(Context context) {
        // Writes NOT_SET even while the class is disabled, because saveStatus does not look at the
        // flag.
        saveStatus(RvsState.NOT_SET, context);
    }

}
