/*
 * Splits a server URL at the first "/custom?" into a base address and a few known query options,
 * returned as a string map. Each option keeps its first accepted value and is checked or
 * translated. Once the marker is found, caller, screen and backButtonTitle are always present,
 * empty when absent. An "isInvalidValue" entry reports that some given value was rejected.
 */
package jp.co.velralio.tamago.clicker.util;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.tamago.clicker.AppConstants;

public final class CustomUrlParser {

    public static Map<String, String> parseServerUrl(Context context, String serverUrl) {
        // Null input yields null rather than an empty map.
        if (context == null || serverUrl == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        // One flag per key; a later valid value of the same key clears it
        boolean isInvalidCaller = false;
        boolean isInvalidScreen = false;
        boolean isInvalidBackButtonTitle = false;
        // Matching on a Locale.US lowercased copy makes the marker case-insensitive; e.g.
        // "srv/Custom?screen=Scan" gives rvsServer "srv" and screen "camera".
        int customIndex = serverUrl.toLowerCase(Locale.US).indexOf("/custom?");
        if (customIndex < 0) {
            // Without the marker the whole URL is the base, and no option keys or defaults are
            // added.
            params.put("rvsServer", serverUrl);
            return params;
        }
        params.put("rvsServer", serverUrl.substring(0, customIndex));
        // Move forward past "/custom?"
        customIndex += 8;
        String paramsString = serverUrl.substring(customIndex);
        String[] pairs = paramsString.split("&");
        for (String paramString : pairs) {
            String[] keyValue = paramString.split("=");
            // Pieces with no '=' or nothing after it, such as "screen" or "screen=", are skipped
            // without setting any flag.
            if (keyValue.length < 2) {
                continue;
            }
            String pKey = keyValue[0].trim();
            String pValue = keyValue[1].trim();
            if (pKey.isEmpty() || pValue.isEmpty()) {
                continue;
            }
            // The containsKey check keeps the first stored value; e.g.
            // "screen=scan&screen=collection" leaves screen as "camera".
            if (pKey.equalsIgnoreCase("caller") && !params.containsKey("caller")) {
                try {
                    // URLDecoder throws IllegalArgumentException on a malformed percent escape,
                    // which lands in the catch and flags the caller as invalid.
                    pValue = URLDecoder.decode(pValue, "UTF-8");
                    pValue = pValue.trim();
                    if (!pValue.isEmpty()) {
                        // A decoded caller is stored only when AppUtils.canOpenUrl accepts it for
                        // this context.
                        if (AppUtils.canOpenUrl(context, pValue)) {
                            params.put("caller", pValue);
                            isInvalidCaller = false;
                        } else {
                            isInvalidCaller = true;
                        }
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                    isInvalidCaller = true;
                }
            } else if (pKey.equalsIgnoreCase("screen")
                    && !params.containsKey("screen")) {
                if (pValue.equalsIgnoreCase("scan")) {
                    params.put("screen", "camera");
                    isInvalidScreen = false;
                } else if (pValue.equalsIgnoreCase("collection")) {
                    params.put("screen", "bookmarks");
                    isInvalidScreen = false;
                } else {
                    isInvalidScreen = true;
                }
            } else if (pKey.equalsIgnoreCase("backButtonTitle")
                    && !params.containsKey("backButtonTitle")) {
                try {
                    pValue = URLDecoder.decode(pValue, "UTF-8");
                    pValue = pValue.trim();
                    if (!pValue.isEmpty()) {
                        // Beyond decoding there is no check, and a value that is blank after
                        // decoding is dropped without setting the flag.
                        params.put("backButtonTitle", pValue);
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                    isInvalidBackButtonTitle = true;
                }
            }
        }
        if (!params.containsKey("caller")) {
            params.put("caller", "");
        }
        if (!params.containsKey("screen")) {
            params.put("screen", "");
        }
        if (!params.containsKey("backButtonTitle")) {
            params.put("backButtonTitle", "");
        }
        // The flag is added only as the string "true"; with no rejected value the key is absent.
        if (isInvalidCaller || isInvalidScreen || isInvalidBackButtonTitle) {
            params.put("isInvalidValue", Boolean.TRUE.toString());
        }
        return params;
    }
}
