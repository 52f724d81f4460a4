package jp.co.velralio.tamago.clicker.rvs;

/**
 * The interface for getting a result coming back from a image recognition server.
 */
public interface ResultCallback {
	/**
	 * Invoked when a result to image recognition request is received from a server.
	 * @param object
	 * The result object; it may be a org.json.JSONObject
	 */
	void onResult(Object object);

	/**
	 * Invoked when an exception occurred while it was communicated with a server. 
	 */
	void onError(Exception exception);
}
