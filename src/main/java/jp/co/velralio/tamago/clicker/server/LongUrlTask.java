/*
 * Resolves a shortened link by opening a URL connection, reading the response headers and taking
 * the connection's resulting URL, then reports it to a LongUrlListener. resolve runs on the worker
 * thread and shares the running flag, timers, dialog and result fields with helpers. A TimeoutTask
 * shows the progress dialog after 2 seconds, an ErrorTimeoutTask reports an error after 10 seconds
 * of connecting, and the dialog's button or cancel routes to dismissAndCancel. onPostExecute stops
 * the timers, closes the dialog, and calls onResolved with placeholders encoded or onError with
 * errorMessage. abort and dialog cancel call onAborted instead.
 */
package jp.co.velralio.tamago.clicker.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.NetworkUtils;

/**
 * <p>
 * 短縮URLを解決するタスクです。
 * </p>
 * <p>
 * 内部にActivityへの参照を保持します。<br>
 *
 */
public final class LongUrlTask extends AsyncTask<String, Void, Boolean>
    implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /** {@link ProgressDialog} */
    ProgressDialog progressDialog;

    /** プレースホルダーの一覧（配列） */
    private static final String[] placeholders = {
        "[uiid]",
        "[gpscapture]",
        "[longitude]",
        "[latitude]",
        "[accuracy]",
        "[lang]"
    };

    /** コネクションタイムアウト監視用タイマ */
    Timer connectTimer = null;

    /** プログレスダイアログの表示タイマ */
    Timer startTimer = null;

    /** 処理中フラグ */
    boolean running = false;

    /** 処理元のActivity */
    Activity activity;

    /** Listener */
    LongUrlListener listener;

    /** 短縮URLの解決結果 */
    String expandedUrl;

    /** エラーメッセージ */
    String errorMessage;

    /**
     * このタスクを生成します
     * @param activity 処理元のActivity
     * @param listener Listener
     */
    public LongUrlTask(Activity activity, LongUrlListener listener) {
        this.activity = activity;
        this.listener = listener;

        // Created up front so ShowDialogRunnable and ErrorRunnable can reach it through this task;
        // abort later sets it to null.
        progressDialog = new ProgressDialog(activity);
    }

    /**
     * 非同期処理の結果を処理します
     */
    @Override
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Clearing running first makes a still-pending TimeoutTask return without showing the
        // dialog.
        running = false;

        //まだプログレスダイアログが表示されていない場合はタイマーキャンセル
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }

        //プログレスダイアログが表示されている場合は非表示に
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Unboxes the value from resolve, which returns only Boolean.TRUE or Boolean.FALSE.
        if (result) {
            //短略URLの解決に成功
            //プレースホルダーを変換して通知
            expandedUrl = replacePlaceholders(expandedUrl);
            listener.onResolved(expandedUrl);
        }
        else {
            //短略URLの解決に失敗
            //エラーメッセージを通知
            listener.onError(errorMessage);
        }
    }

    /**
     * 処理を中断します
     */
    public final void abort() {
        // Clearing running makes resolve skip its remaining running-guarded steps and keeps a
        // pending TimeoutTask from showing the dialog.
        running = false;

        //コネクションタイムアウト監視用タイマーを解除
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        //プログレスダイアログの表示タイマーを解除
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }

        //プログレスダイアログを非表示に
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        //リスナに通知
        if (listener != null) {
            // The listener hears onAborted before cancel(true). Once a task is cancelled before
            // finishing, AsyncTask calls onCancelled instead of onPostExecute, so no onResolved or
            // onError follows.
            listener.onAborted();
        }

        //非同期処理を中断
        cancel(true);
    }

    /**
     * 非同期処理となる本体です。ここで短縮URLを解決します。
     * @param params 短縮されたリンク（1件のみ)
     * @return 正常終了したらtrue, そうでなければfalse
     */
    @Override
    protected final Boolean doInBackground(String... params) {
        return resolve(params);
    }

    /**
     * 短縮URLの解決処理です
     * @param params 短縮されたリンク（1件のみ)
     * @return 正常終了したらtrue, そうでなければfalse
     */
    private Boolean resolve(String... params) {
        //処理中フラグを設定
        running = true;
        //プログレスダイアログ表示用タイマーを設定
        startTimer = new Timer();
        // The dialog timer starts on the worker thread. If resolve and onPostExecute finish within
        // 2 seconds, the timer is cancelled and no dialog appears.
        startTimer.schedule(new TimeoutTask(this), 2000);
        //引数は1件である必要がある
        if (params.length != 1) {
            // Every FALSE path sets errorMessage before returning; onPostExecute passes it to
            // onError.
            //エラーメッセージ設定
            errorMessage = activity.getString(
                AppUtils.getStringId(activity, "zclicker_ids_err_msg_cannot_open_link")
            );
            //falseを返す
            return Boolean.FALSE;
        }

        //短略URLを取得
        String uri = params[0];

        URL url = null;
        // A string with no scheme, such as "abc", fails here with MalformedURLException and is
        // reported as cannot-open-link.
        try {
            //urlオブジェクトを取得
            url = new URL(uri);
        } catch (MalformedURLException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);

            //エラーメッセージ設定
            errorMessage = activity.getString(
                AppUtils.getStringId(activity, "zclicker_ids_err_msg_cannot_open_link")
            );
            return Boolean.FALSE;
        }

        //接続用connectionオブジェクトを取得
        URLConnection con = null;
        try {
            // openConnection only builds the connection object; nothing is sent until connect or
            // getHeaderFields below.
            con = url.openConnection();
        } catch (IOException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);

            //エラーメッセージ設定
            errorMessage = activity.getString(
                AppUtils.getStringId(activity, "zclicker_ids_err_msg_cannot_open_link")
            );
            return Boolean.FALSE;
        }

        //ネットワークが使用できない場合
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            //エラーメッセージ設定
            errorMessage = activity.getString(
                AppUtils.getStringId(activity, "zclicker_ids_err_msg_failed_to_connect_to_server")
            );
            return Boolean.FALSE;
        }

        //userAgent文字列生成
        String vmName = System.getProperty("java.vm.name");
        String vmVersion = System.getProperty("java.vm.version");
        String osName = System.getProperty("os.name");

        String appName = "Unknown";
        try {
            // URL-encoding keeps spaces and symbols out of the header, e.g. "My App" becomes
            // "My+App"; "Unknown" stays if encoding fails.
            appName = URLEncoder.encode(AppUtils.getAppShortName(activity.getApplicationContext()), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
        }

        String versionName = "Unknown";
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
        }

        // If any part is null, no User-Agent is set and the connection keeps its default.
        // Otherwise the header reads, for example, "VM/2.1 (OS; U; Android 10; My+App/1.0)".
        if ((vmName != null) && (vmVersion != null) && (osName != null)
                && (appName != null) && (versionName != null)) {
            String userAgentStr = String.format("%s/%s (%s; U; Android %s; %s/%s)",
                    vmName, vmVersion, osName, Build.VERSION.RELEASE, appName, versionName);
            con.setRequestProperty("User-Agent", userAgentStr);
        }

        // The worker uses its own reference, since abort can null connectTimer at any time.
        Timer timer = null;
        //処理実行中の場合
        if (running) {
            //エラー通知タイマの初期化
            connectTimer = timer = new Timer();
            // This block and the next run only while running is set. abort, dialog cancel and the
            // error timer all clear it and also call cancel(true), so resolve's final TRUE then
            // goes to onCancelled. The error timer starts before connect, so a connect or header
            // read lasting past 10 seconds is ended by ErrorTimeoutTask.
            timer.schedule(new ErrorTimeoutTask(this, this), 10000);

            try {
                // These 10-second limits match the error timer. A connect timeout that trips first
                // ends the attempt through the IOException branch below.
                con.setConnectTimeout(10 * 1000);
                con.setReadTimeout(10 * 1000);
                //接続
                con.connect();
            } catch (IOException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);

                //エラーメッセージ設定
                errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_cannot_open_link")
                );
                //接続タイムアウト時間監視用タイマをキャンセルして終了
                timer.cancel();
                // Marks that no connection timer is active any more.
                connectTimer = null;
                return Boolean.FALSE;
            }
        }

        //処理実行中の場合
        if (running) {
            //ヘッダ情報の取得
            con.getHeaderFields();

            //展開したURIを保持する
            url = con.getURL();
            // getHeaderFields above sends the request and reads the reply. For HTTP the URL
            // returned afterwards is the one reached after redirects, e.g. a short link answering
            // 301 yields its target.
            expandedUrl = url.toString();
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).disconnect();
            }
            //成功したので接続タイムアウト時間監視用タイマをキャンセル
            timer.cancel();
            connectTimer = null;

            //短略URLの変換前・変換後でURLが変わっていない場合はエラー
            if (uri.equals(expandedUrl)) {
                //エラーメッセージ設定
                errorMessage = activity.getString(
                    AppUtils.getStringId(activity, "zclicker_ids_err_msg_cannot_open_link")
                );

                // An unchanged URL means the link led nowhere new. If the network has dropped
                // meanwhile, the failed-to-connect message replaces cannot-open-link.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    errorMessage = activity.getString(AppUtils.getStringId(activity,
                            "zclicker_ids_err_msg_failed_to_connect_to_server"));
                }

                return Boolean.FALSE;
            }
        }

        //trueを設定
        return Boolean.TRUE;
    }

    /**
     * 引数で受け取った短縮URLがURL短縮サービスで短縮されたURLか判定します
     * @param url 判定対象のURL
     * @return 短縮URLならtrue、そうでないならfalse
     */
    public static boolean isShortUrl(String url) {
        // Only these exact lowercase prefixes match; null, a missing scheme or an uppercase host
        // returns false.
        return (url != null)
            //Google
            && (url.startsWith("http://goo.gl/") || url.startsWith("https://goo.gl/"));
    }


    /**
     * キャンセルボタンが押された場合の処理
     */
    private void dismissAndCancel(DialogInterface dialog) {
        //処理実行中フラグを降ろす
        running = false;
        //ダイアログを閉じる
        dialog.dismiss();

        // タイマーキャンセル
        if (null != connectTimer) {
            // Unlike abort, the field is not nulled here; cancelling a Timer again has no further
            // effect.
            connectTimer.cancel();
        }

        // リスナにアボート通知
        if (null != listener) {
            listener.onAborted();
        }

        // AsyncTaskキャンセル
        cancel(true);
    }

    /**
     * 短縮URLの解決にて置換されたURLの中に含まれているプレースホルダをエンコードした値に置換します。
     * @param urlstr プレースホルダの置換対象となるURL
     * @return 置換後のURL
     */
    private static String replacePlaceholders(String urlstr) {
        //URLがnullだったらそのまま返す
        if (urlstr == null) {
            return urlstr;
        }

        //プレースホルダを順次置換
        String result = urlstr;
        for(String placeholder : placeholders) {
            try {
                // For example, "[lang]" encodes to "%5Blang%5D" and is lowercased to "%5blang%5d".
                // That value is passed to AppUtils.replaceIgnoreCase with the bracketed form as
                // the target.
                String encoded = URLEncoder.encode(placeholder, "UTF-8").toLowerCase(Locale.getDefault());

                //プレースホルダがURLに含まれていれば置換
                result = AppUtils.replaceIgnoreCase(result, placeholder, encoded);

            } catch (UnsupportedEncodingException ex) {
                Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
                // If UTF-8 encoding fails, the untouched input is returned, dropping any
                // replacements already made.
                return urlstr;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both the dialog's negative button and its cancel end in dismissAndCancel.
        dismissAndCancel(dialog);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        dismissAndCancel(dialog);
    }

}
