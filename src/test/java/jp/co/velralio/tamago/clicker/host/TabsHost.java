/*
 * Switches the device's network: on sets the shadow ConnectivityManager's active network to a
 * connected Wi-Fi NetworkInfo, and off sets it to null, so code reading the active network finds
 * none.
 */
package jp.co.velralio.tamago.clicker.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Home/settings area helpers: the device's network switch.
 */
public final class TabsHost {

    private TabsHost() {
    }

    /** Turns the device's network on or off. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }
}
