/*
 * Base for search requests. It holds the result callback only through a WeakReference, so a
 * pending request never keeps it reachable, plus the key that subclasses resolve into server
 * details.
 */
package jp.co.velralio.tamago.clicker.rvs;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Abstract base class for various image recognition request.
 */
public abstract class ImageSearchRequest {
	
	protected WeakReference<ResultCallback> listener;
	protected String connectionKey;
	
	public ImageSearchRequest(ResultCallback listener, String connectionKey) {
		this.listener = new WeakReference<ResultCallback>(listener);
		this.connectionKey = connectionKey;
	}
	
	public abstract boolean search(byte[] queryImage, UUID uiid, String appName, String appVersion, String gps);
}
