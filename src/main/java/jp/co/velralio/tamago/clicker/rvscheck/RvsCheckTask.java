/*
 * Checks whether the RVS server answers by sending one HTTP GET on a background thread, and
 * reports an RvsState to a listener. onPreExecute tells the listener that the check started.
 * doInBackground delegates to runCheck, and onPostExecute hands the result back on the UI thread
 * unless the task was cancelled. Context and listener are held weakly, so a caller that has been
 * collected gets no callbacks.
 */
package jp.co.velralio.tamago.clicker.rvscheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.NetworkUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *
 * RVSサーバをチェックするタスクです。<br>
 *
 *
 */
public class RvsCheckTask extends AsyncTask<Object, Void, RvsState> {


    /**
     * タスクを開始した{@link Context}を保持する参照です
     */
    WeakReference<Context> contextRef;

    /**
     * タスクのリスナへの参照を保持する参照です
     */
    WeakReference<RvsCheckListener> listenerRef;

    /**
     * AsyncTaskを生成します
     * @param context タスクを開始させた{@link Context}
     * @param listener タスクから通知を受けるリスナ
     */
    public RvsCheckTask(Context context, RvsCheckListener listener) {
        // Weak references keep a running task from holding the caller alive. Each use calls get()
        // again and does nothing once it returns null.
        contextRef = new WeakReference<Context>(context);
        listenerRef = new WeakReference<RvsCheckListener>(listener);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (null != listenerRef.get()) {
            listenerRef.get().onCheckStarted();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RvsState doInBackground(Object... params) {
        return runCheck();
    }

    /**
     * RVSサーバへpingリクエストを送信するメソッドです。
     * pingリクエストの結果によって"RvsState"が返されます
     * @return "RvsState"
     */
    private RvsState runCheck() {
        // Starts as RVS_NG, so any exception or non-200 reply below leaves the check failed.
        RvsState result = RvsState.RVS_NG;
        try {
            // Waits half a second before checking. An interrupt is only logged, and the check
            // still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        }

        // When the Context is gone or there is no network, no request is sent and the result is
        // RVS_OK.
        if (contextRef.get() != null
            && NetworkUtils.isNetworkAvailable(contextRef.get())) {

            // HTTPパラメータの設定
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);

        	SharedPreferences sharedPref = contextRef.get().getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
        	String rvsCheckURL = "http://api.ping-host.example/v2/public/ping";
        	// The preference defaults to true, so the built-in URL is used unless standalone mode
        	// is off. In that case the stored check URL is read, falling back to the built-in one
        	// if none is saved.
        	if (!sharedPref.getBoolean("pref_is_standalone", true)) {
        		rvsCheckURL = sharedPref.getString("pref_key_rvs_check_url", rvsCheckURL);
        	}

            HttpClient httpClient = new DefaultHttpClient(params);

            HttpGet httpGet = new HttpGet(rvsCheckURL);

            HttpResponse response = null;
            try {
                response = httpClient.execute(httpGet);
                int httpStatusCode = response.getStatusLine().getStatusCode();
                // Only status 200 counts as OK; for example, a 404 or 503 reply keeps RVS_NG.
                if (httpStatusCode == HttpStatus.SC_OK) {
                    result = RvsState.RVS_OK;
                }
            } catch (ClientProtocolException e) {
            } catch (ConnectTimeoutException e) {
            } catch (IOException e) {
            }
        } else {
            result = RvsState.RVS_OK;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(RvsState result) {
        super.onPostExecute(result);
        // The result reaches the listener only when the task was not cancelled and the listener is
        // still reachable.
        if (!isCancelled() && null != listenerRef.get()) {
            listenerRef.get().onCheckFinished(result);
        }
    }

}
