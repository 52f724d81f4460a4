/*
 * Supplies SearchTask with request details and network state, and receives the parsed Page or an
 * error.
 */
package jp.co.velralio.tamago.clicker.rvs;

import java.util.UUID;

import jp.co.velralio.tamago.clicker.model.Page;

public interface SearchCallback {
	
	void onPageLoaded(Page page);
	void onError(Exception exception);
	boolean isNetworkAvailable();
	UUID getUuid();
	String getAppName();
	String getAppVersion();
	String getGpsLocation();
}
