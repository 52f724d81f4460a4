/*
 * Sends a JPEG query image as a multipart HTTPS POST to a search endpoint and reports the outcome
 * through the weakly held ResultCallback. search resolves the host and database from the
 * connection key, then sendRequest builds the body, URL and client, runs the POST through
 * executeRequest, reads the whole reply with readFully and turns a 200 body into a JSONObject.
 * Every failure path calls onError, when the callback is still reachable, and returns false. Only
 * a parsed 200 reply calls onResult and returns true. All callbacks run on the calling thread
 * before search returns.
 */
package jp.co.velralio.tamago.clicker.rvs;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.DebugLogger;

/**
 * The class to send an search request to a image recognition server through HTTPS. 
 */
public final class HttpSearchRequest extends ImageSearchRequest {
	
	public HttpSearchRequest(ResultCallback listener, String connectionKey) {
		super(listener, connectionKey);
	}
	
	/**
	 * Sends an image recognition request to a server.
	 * @param queryImage data of image to be recognized
	 */
	@Override
	public final boolean search(byte[] queryImage, UUID deviceId, String appName, String appVersion, String gps) {
		// A null map stops the request before any network work. Only the "apiServer" and
		// "databaseID" entries are read, and sendRequest checks them for null or empty.
		Map<String, String> connectionDetails = ServerResolver.resolveServer(connectionKey);
		if (connectionDetails == null) {
			if (listener != null) {
				// get returns null once the callback has been collected; the error is then
				// dropped, but false is still returned.
				ResultCallback callback = listener.get();
				if (callback != null)
					callback.onError(new Exception("invalid connection details"));
			}
			return false;
		}
		return sendRequest(
			queryImage,
			connectionDetails.get("apiServer"),
			connectionDetails.get("databaseID"),
			deviceId,
			appName,
			appVersion,
			gps);
	}

	/**
	 * Communicate with a server. 
	 */
	private boolean sendRequest(byte[] queryImage, String host, String database, UUID deviceId, String appName, String appVersion, String gps) {
        // The body is built first, so a null or empty image fails before any URL or client is
        // created.
        HttpEntity requestBody = buildQueryEntity(queryImage);
        if (requestBody == null) {
        	if (listener != null) {
				ResultCallback callback = listener.get();
				if (callback != null)
		        	callback.onError(new Exception("invalid query image"));
			}
        	return false;
        }
		
		String searchUrl = (host == null || host.isEmpty() || database == null || database.isEmpty()) ?
				null : String.format("https://%s/%s/links/search", host, database);
		if (searchUrl == null) {
			if (listener != null) {
				ResultCallback callback = listener.get();
				if (callback != null)
					callback.onError(new Exception("invalid connection details"));
			}
			return false;
		}
		DebugLogger.getInstance().log(
				"RVS", "RVS Server URL: %s", searchUrl);
		
		BasicHttpParams params = new BasicHttpParams();
		// Connect and read timeouts are both 10000 ms. On expiry executeRequest returns null,
		// which is reported below as "server error".
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpClient client = new DefaultHttpClient(params);
		HttpPost post = new HttpPost(searchUrl);
		// deviceId must be non-null, or toString throws NullPointerException here.
		post.addHeader("X-Clicker-UIID", deviceId.toString());
		// The GPS header is sent only for a non-empty location string.
		if (gps != null && !gps.isEmpty()) {
			post.addHeader("Clicker-GPS", gps);
		}
		DebugLogger.getInstance().log("RVS", "UIID: %s, contentType: %s",
				deviceId.toString(), requestBody.getContentType());
		DebugLogger.getInstance().log("RVS", "Location: %s", gps);
		post.setEntity(requestBody);
		

		// Override user agent
		String userAgent = String.format("%s/%s Android/%s",
				appName, appVersion, Build.VERSION.RELEASE);
		// The agent reads as appName/appVersion Android/release and is set on this client's own
		// parameters after construction.
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		
		try {
			// The body is copied into memory only so the debug logger can save it. An IOException
			// is logged and the request still goes ahead.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			requestBody.writeTo(buffer);
			DebugLogger.getInstance().saveFile("RVS", "requestbody.data", buffer.toByteArray());

			buffer.flush();
			buffer.close();
			
		} catch (IOException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}

		// A null result covers protocol errors, connect and read timeouts, and other I/O failures.
		HttpResponse response = executeRequest(client, post);
		if (response == null) {
			if (listener != null) {
				ResultCallback callback = listener.get();
				if (callback != null)
		        	callback.onError(new Exception("server error"));
			}
			return false;
		}
		
        InputStream data = null;
        try {
        	// Either exception leaves data null, which is reported as "server error".
        	data = response.getEntity().getContent();
        } catch (IllegalStateException e) {
        	Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        } catch (IOException e) {
        	Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        }
		if (data == null) {
			if (listener != null) {
				ResultCallback callback = listener.get();
				if (callback != null)
		        	callback.onError(new Exception("server error"));
			}
			return false;
		}
		
		int statusCode = response.getStatusLine().getStatusCode();
		// The body is read whatever the status, so it can be saved below. A read error yields
		// null.
		byte[] rawResponse = readFully(data);
		// Shutdown comes after the body is fully buffered in rawResponse, so nothing later needs
		// the connection.
		client.getConnectionManager().shutdown();

		DebugLogger.getInstance().saveFile("RVS", "rawresponse.data", rawResponse);

        // There are three outcomes: 200 is parsed as JSON, 404 reports "invalid response from rvs
        // server", and any other status reports "server error".
        if (statusCode == HttpStatus.SC_OK) {
       		try {
        		data.close();
        	} catch (IOException e) {
        		Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        	}
       		// A null body here means readFully hit an I/O error.
       		if (rawResponse == null) {
       			if (listener != null) {
    				ResultCallback callback = listener.get();
    				if (callback != null)
    		        	callback.onError(new Exception("invalid response from rvs server"));
    			}
       			return false;
       		}
       		try {
				if (listener != null) {
					ResultCallback callback = listener.get();
					if (callback != null)
						callback.onResult(
								new JSONObject(new String(rawResponse)));
				}
				// true is returned even when the callback was already collected and received
				// nothing.
				return true;
			} catch (JSONException e) {
				if (listener != null) {
					ResultCallback callback = listener.get();
					if (callback != null)
						callback.onError(new Exception("server error"));
				}
				Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
			}
        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
			ResultCallback callback = listener.get();
			if (callback != null)
				callback.onError(new Exception("invalid response from rvs server"));

		} else {
			ResultCallback callback = listener.get();
			if (callback != null)
				callback.onError(new Exception("server error"));
		}
		// This shared failure return serves 404, other statuses and malformed JSON.
		return false;
	}

	/**
	 * Prepare entity for HTTP request.
	 * @return
	 * An entity or null if error occurred.
	 */
	private static MultipartEntity buildQueryEntity(byte[] queryImage) {
    	// Both null and zero-length images are rejected with a null entity.
    	boolean isQueryValid = (queryImage != null &&
    			queryImage.length > 0);
        if (!isQueryValid) {
        	DebugLogger.getInstance().log("RVS", "Query image is nil.");
        	return null;
        }
        
        DebugLogger.getInstance().saveFile("RVS", "queryimage.jpeg", queryImage);
        
        MultipartEntity requestBody = null;
        try {
        	// build message content
        	StringBody option = new StringBody("1");
        	ByteArrayBody body = new ByteArrayBody(queryImage,
        			"image/jpeg", "1.jpg");
        	
        	MultipartEntity multipart = new MultipartEntity();
        	multipart.addPart("option", option);
        	multipart.addPart("image", body);
        	requestBody =multipart;
		} catch (UnsupportedEncodingException e) {
			DebugLogger.getInstance().log("RVS", "Cannot create request content.");
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
			return null;
		}
        return requestBody;
	}

	/**
	 * Sends HTTP POST request to a server.
	 * @return
	 * The response or null if an error occurred.
	 */
	private static HttpResponse executeRequest(HttpClient client, HttpPost post) {
        // The value stays null when any caught exception fires. The two timeout catches must come
        // before IOException because both are its subclasses. Unchecked exceptions propagate to
        // sendRequest.
        HttpResponse response = null;
        try {
        	response = client.execute(post);
        	DebugLogger.getInstance().log("RVS", "Got status code: %d", response.getStatusLine().getStatusCode());
        
        } catch (ClientProtocolException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        
		} catch (ConnectTimeoutException e) {
			DebugLogger.getInstance().log("RVS", "Query timeout.");
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        		
		} catch (SocketTimeoutException e) {
			DebugLogger.getInstance().log("RVS", "Query timeout.");
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                		
		} catch (IOException e) {
			DebugLogger.getInstance().log("RVS", "Cannot start a connection.");
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}
        return response;
	}
	
	/**
	 * Read all bytes from the InputStream and then return it as a byte array.
	 * @param is
	 * @return
	 * A byte array or null if an error occurred.
	 */
	private static byte[] readFully(InputStream is) {
		ByteArrayOutputStream bytes = null;
		try {
			bytes = new ByteArrayOutputStream();
			// The stream is copied in chunks of up to 1024 bytes until read returns -1; for
			// example, a 2500-byte body may arrive as 1024, 1024 and 452. An empty stream yields
			// an empty array, not null.
			byte[] buffer = new byte[1024];
			int count = 0;
    		while ((count = is.read(buffer)) != -1) {
    			bytes.write(buffer, 0, count);
    		}
			return bytes.toByteArray();
    	} catch (IOException e) {
    		Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
    	} finally {
			if (bytes != null) {
    			try {
					bytes.close();
				} catch (IOException e) {
					Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
				}
    		}
    	}
		// The method reaches this point only after an IOException; the finally block runs on both
		// the return and the failure path.
		return null;
	}
}
