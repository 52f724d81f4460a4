/*
 * Builds the server and database pair for a search, preferring the connection key over the tenant
 * values. Both parts must be known, or the result is null.
 */
package jp.co.velralio.tamago.clicker.rvs;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.ClickerApplication;

/**
 * Finds the RVS server and database of a search: from the server part of a custom URL
 * ("scheme://host[:port]/database") when one was given, else from the tenant values of setRVS.
 */
public final class ServerResolver {

    private ServerResolver() {
    }

    /**
     * @return "apiServer" (host[:port], no scheme) and "databaseID", or null when not known
     */
    public static Map<String, String> resolveServer(String connectionKey) {
        String server;
        String database;
        if (connectionKey != null && !connectionKey.isEmpty()) {
            String[] parts = withoutScheme(connectionKey).split("/", 2);
            server = parts[0];
            database = parts.length > 1 ? parts[1] : null;
        } else {
            server = ClickerApplication.getTenantServer() == null ? null
                    : withoutScheme(ClickerApplication.getTenantServer());
            database = ClickerApplication.getTenantName();
        }
        if (server == null || database == null) {
            return null;
        }
        Map<String, String> details = new HashMap<String, String>();
        details.put("apiServer", server);
        details.put("databaseID", database);
        return details;
    }

    private static String withoutScheme(String url) {
        // Removes a leading scheme and one trailing slash. Text without a scheme is kept as it is.
        String result = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }
}
