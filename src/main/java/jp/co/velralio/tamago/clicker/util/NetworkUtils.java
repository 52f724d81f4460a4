/*
 * Reports whether the device has an active network: false for a null context or when
 * ConnectivityManager returns no active network info, true otherwise.
 */
package jp.co.velralio.tamago.clicker.util;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }
        return true;
    }
}
