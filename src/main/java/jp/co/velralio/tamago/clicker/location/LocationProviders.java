/*
 * Holds the fixed provider list, GPS first and then network, that GpsLocator checks for enablement
 * and subscribes to.
 */
package jp.co.velralio.tamago.clicker.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Default location providers.
 */
final class LocationProviders {

    static List<String> providers = null;

    static {
        providers = new ArrayList<>();
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
    }

}
