package jp.co.velralio.tamago.clicker.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

/**
 * Facade class managing Clicker interaction
 *
 */
public final class ClickerSDK {

    /**
     * Set once by whichever entry point runs first. Both initializeClicker and startClicker read
     * it under the class lock.
     */
    private static volatile boolean initialized = false;

    /**
     * Initializes the Clicker framework
     *
     * @param presentingContext
     * 		application from which the initialization is initiated
     */
    public static final void initializeClicker(Application presentingContext) {
        // A null application is logged and ignored rather than thrown, like every other entry
        // point in this facade.
        if (presentingContext == null) {
            logError("initializeClicker",
                    "presentingContext cannot be null");
            return;
        }
        // Initialize only once
        synchronized (ClickerSDK.class) {
            if (initialized) {
                return;
            }
            // The flag is set inside the lock before ClickerApplication.initialize runs, so a
            // concurrent second call returns at once even while initialization is still in
            // progress.
            initialized = true;
        }

        // Initialization runs outside the lock.
        ClickerApplication.initialize(presentingContext.getApplicationContext());
    }

    /**
     * Starts Clicker from an Activity of the hosting application
     *
     * @param presentingContext
     *         context from which Clicker is started
     * @see #setRVS
     * @see #setRVSCheckURL
     * @see #setDisplaysLocationPermissionDialog
     */
    public static final void startClicker(Activity presentingContext) {
        if (presentingContext == null) {
            logError("startClicker",
                    "presentingContext cannot be null");
            return;
        }

        // Only one start is allowed while the ready flag is set; a second call is logged and does
        // nothing.
        if (ClickerApplication.isReady()) {
            logError("startClicker",
                    "Clicker is already started");
            return;
        }

        // The ready flag is set before the launch below, so it stays set even when that launch
        // fails.
        ClickerApplication.setReady(true);

        // Initialize the framework if initializeClicker was not called before
        synchronized (ClickerSDK.class) {
            if (!initialized) {
                initialized = true;
                ClickerApplication.initialize(presentingContext.getApplicationContext());
            }
        }

        // This runs on every start, after the framework has been initialized.
        ClickerApplication.resetDefaults(presentingContext.getApplicationContext());

        // Open Clicker through its splash screen
        Intent intent = new Intent(presentingContext, SplashActivity.class);
        try {
            // A missing SplashActivity declaration is logged instead of crashing the host
            // application.
            presentingContext.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            logError("startClicker",
                    anfe.getLocalizedMessage());
        }
    }

    /**
     * Sets the tenant values used for RVS connection.
     *
     * @param presentingContext
     *         context from which this method is called
     * @param tenantServer
     *         tenant server
     * @param tenantName
     *         tenant name
     * @param tenantKey
     *         tenant key
     */
    public static final void setRVS(Activity presentingContext,
            String tenantServer, String tenantName, String tenantKey) {
        if (presentingContext == null) {
            logError("setRVS", "presentingContext cannot be null");
            return;
        }

        // The tenant values are passed on as given; null strings are not checked here.
        ClickerApplication.setRvsSettings(presentingContext.getApplicationContext(), tenantServer,
                tenantName, tenantKey);
    }

    /**
     * Sets the URL used to perform the RVS check.
     *
     * @param presentingContext
     *         context from which this method is called
     * @param checkURL
     *         custom check URL
     */
    public static final void setRVSCheckURL(Activity presentingContext, String checkURL) {
        if (presentingContext == null) {
            logError("setRVSCheckURL",
                    "presentingContext cannot be null");
            return;
        }

        ClickerApplication.setRvsCheckUrl(presentingContext.getApplicationContext(), checkURL);
    }

    /**
     * Sets whether Clicker displays the location permission dialog.
     *
     * @param presentingContext
     *         context from which this method is called
     * @param enabled
     *         false if not displayed, true otherwise
     */
    public static final void setDisplaysLocationPermissionDialog(Activity presentingContext, boolean enabled) {
        if (presentingContext == null) {
            logError("setDisplaysLocationPermissionDialog",
                    "presentingContext cannot be null");
            return;
        }

        ClickerApplication.setGpsPermDialogEnabled(presentingContext.getApplicationContext(), enabled);
    }

    /**
     * Log lines read as "(methodName) message" under the ClickerSDK tag.
     */
    private static final void logError(String methodName, String errorMessage) {
        Log.e(ClickerSDK.class.getSimpleName(), String.format("(%s) %s", methodName, errorMessage));
    }
}
