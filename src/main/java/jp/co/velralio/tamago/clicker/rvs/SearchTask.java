/*
 * Runs one image search off the main thread and hands the result to a weakly held SearchCallback.
 * doInBackground checks network availability, creates an HttpSearchRequest for the server chosen
 * from the context, and passes this task as its ResultCallback. Because that request calls back
 * synchronously, onResult or onError has already set page or error by the time search returns.
 * onPostExecute then delivers page on success or error otherwise, on the main thread.
 */
package jp.co.velralio.tamago.clicker.rvs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.DebugLogger;

public final class SearchTask extends AsyncTask<byte[], Boolean, Boolean> implements ResultCallback {
	
	protected WeakReference<SearchCallback> listener;
	private boolean finished;
	private boolean succeeded;
	private Page page;
	private Exception error = null;
	
	private Context context;
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected final Boolean doInBackground(byte[]... params) {
		if (isCancelled()) return false;
		
		if (listener == null) return false;
		SearchCallback callback = listener.get();
		if (callback == null) return false;
		
		if (!callback.isNetworkAvailable()) {
			error = new Exception("no network available");
			return false;
		}
		
		// Only the first image is used, so execute must receive at least one element.
		byte[] searchImage = params[0];
        ImageSearchRequest search = new HttpSearchRequest(
        		this, AppUtils.getRvsServer(context));
        boolean sent = search.search(searchImage, callback.getUuid(),
        		callback.getAppName(), callback.getAppVersion(),
        		callback.getGpsLocation());
        
		// Both checks are needed: search returns true after onResult even when parsing failed and
		// stored an error.
		return sent && (error == null);
	}

	@Override
	protected final void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (listener != null) {
			SearchCallback callback = listener.get();
			if (callback != null) {
				DebugLogger.getInstance().log("RVS", "Finished loading, success: %s", success.toString());
				if (success) {
					callback.onPageLoaded(page);
				} else {
					callback.onError(error);
				}
			}
		}
        finished = true;
        succeeded = success;
	}


	/**
	 * Create a new {@link SearchTask} instance with a listener and a context.
	 * @param listener
	 * @param context
	 */
	public SearchTask(SearchCallback listener, Context context) {
		this.listener = new WeakReference<SearchCallback>(listener);
		this.context = context;
	}

	/**
	 * Callback method invoked when a result comes back from a image recognition server.
	 */
	@Override
	public final void onResult(Object object) {
        object.toString();
		PageConverter converter = new RvsPageParser();
		try {
			// A parse failure leaves page null and stores the exception, which makes
			// doInBackground return false.
			page = converter.toPage(object);
		} catch (Exception e) {
			DebugLogger.getInstance().log("RVS", "Error in parsing JSON response.");
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
			error = e;
		}
	}

	/**
	 * Callback method invoked when an exception occured in communicating with a image recognition server.
	 */
	@Override
	public final void onError(Exception exception) {
		DebugLogger.getInstance().log("RVS", "Connection failed with error: %s",
				exception.getLocalizedMessage());
		Log.e(AppConstants.TAG, exception.getLocalizedMessage(), exception);
		error = exception;
	}
	
	public final void detach() {
		// After detach, onPostExecute skips delivery while the search itself still runs to the
		// end.
		listener = null;
	}
}
