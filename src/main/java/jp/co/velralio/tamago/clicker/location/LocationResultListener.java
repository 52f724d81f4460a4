package jp.co.velralio.tamago.clicker.location;

import android.location.Location;

/**
 * Callback methods for location retrieval.
 */
public interface LocationResultListener {

    /**
     * Called when the user allows the use of the location.
     */
    void onPermissionGranted();

    /**
     * Called when a more accurate location is found.
     */
    void onLocationUpdate(final Location location);

    /**
     * Called when location retrieval has stopped.
     */
    void onLocationFinished();

}
