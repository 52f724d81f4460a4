/*
 * Gathers fixes from the GPS and network providers, keeps the most accurate recent one and reports
 * to a weakly held LocationResultListener. startLocating subscribes to each enabled provider and
 * posts a timeout message. onLocationChanged drops stale fixes, reports each improvement and stops
 * once a fix is accurate enough or enough fixes have arrived, while handleMessage stops the search
 * on timeout. Both stop paths call onLocationFinished before stopLocating clears the listener
 * reference. Separately, a permission dialog stores the user's answer in shared preferences under
 * pref_key_gps, and getGpsStatus reads it back.
 */
package jp.co.velralio.tamago.clicker.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * GPS status management class.
 * Triggers events to update and stop current location.
 */
public final class GpsLocator
        implements android.location.LocationListener, Handler.Callback, DialogInterface.OnClickListener
{

    /**
     * Message code for the retrieval timeout; stopLocating removes it so that a pending timeout
     * does not fire after the search has ended.
     */
    private static final int MESSAGE_LOCATION_TIMEOUT = 65537;
    /**
     * Accuracy in meters below which a single fix ends the search.
     */
    private final float distanceThreshold;
    /**
     * Milliseconds, converted from seconds in the constructor.
     */
    private final long retrievalTimeout;
    /**
     * Milliseconds; fixes older than this are ignored.
     */
    private final long timeStampThreshold;
    /**
     * Milliseconds, converted from minutes, and only read through its getter.
     */
    private final long autoUpdateDuration;
    private final long waitDuration;
    /**
     * Number of accepted fixes after which the search ends even without an accurate one.
     */
    private final int infoCount;
    Context context;
    LocationManager locationManager;
    /**
     * Permission status dialog.
     */
    AlertDialog permissionDialog = null;
    /**
     * Location with the best accuracy.
     */
    Location bestLocation = null;
    /**
     * Updated count.
     */
    int updateCount;
    /**
     * Weak reference to registered location listener.
     */
    WeakReference<LocationResultListener> listenerRef;
    /**
     * Start time of searching location.
     */
    double startTimeMillis;
    /**
     * Searching status of location.
     */
    boolean searching;
    /**
     * Handler for GPS events.
     */
    Handler handler;

    /**
     * @param retrievalTimeout timeout of location retrieval in seconds.
     * @param timeStampThreshold maximum age of an accepted location in seconds.
     * @param autoUpdateDuration auto update interval in minutes.
     * @param waitDuration wait duration in seconds.
     */
    public GpsLocator(final Context context, final double retrievalTimeout, final double distanceThreshold,
            final double timeStampThreshold, final double autoUpdateDuration, final double waitDuration,
            final double locationInfoCount) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Handler(Callback) binds to the looper of the calling thread, so the timeout is handled
        // on the thread that built this object.
        handler = new Handler(this);
        this.retrievalTimeout = (long) (retrievalTimeout * 1000.0);
        this.distanceThreshold = (float) distanceThreshold;
        this.timeStampThreshold = (long) (timeStampThreshold * 1000.0);
        // For example, 5 minutes becomes 300,000 ms.
        this.autoUpdateDuration = (long) (autoUpdateDuration * 1000.00 * 60.00); // Minutes to milli-seconds
        this.waitDuration = (long) (waitDuration * 1000.00);
        // A fractional count is truncated; for example, 3.7 becomes 3.
        this.infoCount = (int) locationInfoCount;
    }

    public boolean isEnabled() {
        return isLocationEnabled(context);
    }

    /**
     * @return true if any of the default location providers is enabled.
     */
    public static boolean isLocationEnabled(final Context context) {
        boolean enabled = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Stops at the first enabled provider; if none is enabled, the last result, false, is
        // returned.
        for (String provider : LocationProviders.providers) {
            enabled = manager.isProviderEnabled(provider);
            if (enabled) {
                break;
            }
        }
        return enabled;
    }

    /**
     * @return permission status stored in the preferences.
     */
    public static LocationPermissionStatus getGpsStatus(final Context context) {
        LocationPermissionStatus status = LocationPermissionStatus.STATUS_INDETERMINATE;
        if (context != null) {
            SharedPreferences preferences = AppUtils.getPreferences(context);
            // The key is checked first because getBoolean cannot tell a stored false from a
            // missing key; a missing key, or a null context, leaves the status indeterminate.
            if (preferences.getAll().containsKey("pref_key_gps")) {
                status = preferences.getBoolean("pref_key_gps", false)
                        ? LocationPermissionStatus.STATUS_AUTHORIZED :
                        LocationPermissionStatus.STATUS_UNAUTHORIZED;
            }
        }
        return status;
    }

    public long getAutoUpdateDuration() {
        return autoUpdateDuration;
    }

    public long getWaitDuration() {
        return waitDuration;
    }

    /**
     * Dismiss permission dialog.
     */
    public void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    /**
     * Ask the user for permission to use the location.
     */
    public void showPermissionDialog(final LocationResultListener listener) {
        // The listener is stored so that onClick can report a grant.
        listenerRef = new WeakReference<>(listener);
        // Any dialog already shown is closed, so only the new one is tracked.
        dismissPermissionDialog();
        String appName = AppUtils.getAppShortName(context);
        String format = context.getString(AppUtils.getStringId(context, "zclicker_ids_conf_gps_permission"));
        final String message = String.format(format, appName);
        permissionDialog = AppUtils.showChoiceDialog(context, this, message,
                AppUtils.getStringId(context, "zclicker_ids_lbl_ok"),
                AppUtils.getStringId(context, "zclicker_ids_lbl_dont_allow"));
        // The dialog cannot be cancelled, so the user must press one of its two buttons.
        permissionDialog.setCancelable(false);
    }

    /**
     * Start current location retrieval.
     */
    public void startLocating(final LocationResultListener listener) {
        listenerRef = new WeakReference<>(listener);
        // Resetting the best fix and the count makes each search start fresh.
        bestLocation = null;
        updateCount = 0;

        for (String provider : LocationProviders.providers) {
            if (locationManager.isProviderEnabled(provider)) {
                // A minimum time and distance of zero ask for every update the provider produces.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
        // The timeout is posted even if no provider was enabled, so the listener still gets
        // onLocationFinished.
        handler.sendEmptyMessageDelayed(MESSAGE_LOCATION_TIMEOUT, retrievalTimeout);
        startTimeMillis = System.currentTimeMillis();
        searching = true;
    }

    /**
     * Stop current location retrieval.
     */
    public void stopLocating() {
        // An empty reference rather than null: later reads get null from it and skip the
        // callbacks.
        listenerRef = new WeakReference<>(null);
        locationManager.removeUpdates(this);
        searching = false;
        // Removing the pending timeout keeps handleMessage from calling onLocationFinished a
        // second time.
        handler.removeMessages(MESSAGE_LOCATION_TIMEOUT);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Age of the fix in milliseconds; for example, with a 60 s threshold a fix 90,000 ms old
        // is dropped and does not count toward infoCount.
        float delta = System.currentTimeMillis() - location.getTime();
        if (delta > timeStampThreshold) {
            // Too old. Need a new fix.
            return;
        }
        // Keep best location.
        if (bestLocation == null || location.getAccuracy() <= bestLocation.getAccuracy()) {
            bestLocation = location;
            if (listenerRef != null) {
                LocationResultListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onLocationUpdate(bestLocation);
                }
            }
        }

        // Counts every fix that passed the age check, whether or not it improved the best one.
        updateCount++;

        // The test uses this fix's accuracy, so an accurate fix ends the search even if it did not
        // replace bestLocation.
        boolean accurate = location.getAccuracy() < distanceThreshold;
        boolean enough = updateCount >= infoCount;

        if (accurate || enough) {
            // The listener is told before stopLocating clears its reference.
            if (listenerRef != null) {
                LocationResultListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onLocationFinished();
                }
            }
            stopLocating();
        }
    }

    /**
     * Provider changes are ignored, so a provider enabled during a search is not added.
     */
    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    /**
     * @return true while searching and no location has been found yet.
     */
    public boolean isAwaitingFix() {
        return searching && bestLocation == null;
    }

    @Override
    public boolean handleMessage(final Message message) {
        boolean consumed = false;
        switch (message.what) {
            // Reached only when no earlier stop removed the message within retrievalTimeout; other
            // message codes are returned as not consumed.
            case MESSAGE_LOCATION_TIMEOUT:
                consumed = true;
                if (listenerRef != null) {
                    LocationResultListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onLocationFinished();
                    }
                }
                stopLocating();
                break;
        }
        return consumed;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Clicks from any other dialog are ignored.
        if (dialog.equals(permissionDialog)) {
            SharedPreferences preferences = AppUtils.getPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // Any button other than the positive one stores false.
            boolean status = which == AlertDialog.BUTTON_POSITIVE;
            editor.putBoolean("pref_key_gps", status);
            editor.apply();
            if (listenerRef != null) {
                LocationResultListener listener = listenerRef.get();
                // Only a grant is reported; a refusal is saved without calling the listener.
                if (listener != null && status) {
                    listener.onPermissionGranted();
                }
            }
        }
    }

}
