/*
 * Keeps Clicker's process-wide state in static fields, reached only through static methods.
 * initialize must run before the caches or the device id are read; until then getImageCache,
 * getThumbnailCache and getUuid return null. It opens the database, sizes two bitmap caches, loads
 * or creates a lasting device UUID, prepares sounds, logging and rating counters, and sets
 * initialized last. Tenant values, custom URL launch values and session flags live in memory only
 * and are lost with the process. The device id, the standalone flag and the check URL are written
 * to private shared preferences.
 */
package jp.co.velralio.tamago.clicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.UUID;

import jp.co.velralio.tamago.clicker.category.ClickerDatabase;
import jp.co.velralio.tamago.clicker.category.UpgradeListener;
import jp.co.velralio.tamago.clicker.rvscheck.RvsStatus;
import jp.co.velralio.tamago.clicker.sound.SoundManager;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.DebugLogger;
import jp.co.velralio.tamago.clicker.util.apprater.AppRater;

/**
 * Process-wide state of Clicker: its start-up, the settings given by the host application, the
 * launch values of a custom URL and the bitmap caches.
 */
public final class ClickerApplication {

    /**
     * Every settings read and write here uses this preferences file. It holds the device id, the
     * standalone flag and the RVS check URL.
     */
    private static final String PREFERENCES = "jp.co.velralio.tamago.clicker_preferences";

    /**
     * Volatile, so a setReady call on one thread is seen by isReady on another without locking.
     */
    private static volatile boolean ready;

    /**
     * Both caches are built in initialize with the same capacity, counted in kilobytes, and are
     * null before it runs.
     */
    private static LruCache<String, Bitmap> imageCache;
    private static LruCache<String, Bitmap> thumbnailCache;
    private static UUID uuid;

    /** Tenant connection given through ClickerSDK.setRVS. */
    private static String tenantServer;
    private static String tenantName;
    private static String tenantKey;

    private static boolean gpsPermDialogEnabled = true;

    /** Launch values of a custom URL. */
    private static String rvsUrl;
    private static String rvsAccessPoint;
    private static String rvsCustomerName;
    private static String rvsDbName;
    private static boolean sessionActive;
    private static boolean sessionStarted;
    private static boolean initialized;

    private ClickerApplication() {
    }

    /**
     * Sets up the process: database, caches, device id, sounds, logs and the rating counters.
     */
    public static void initialize(Context context) {
        // A database of an older version is upgraded by the splash screen, which shows the migration.
        if (AppUtils.isDatabaseCurrent(context) || !context.getDatabasePath("ClickerV2.sqlite").exists()) {
            ClickerDatabase.open(context, null);
        }
        // The max heap in bytes is divided by 1024 to get kilobytes, then by 16. With a 256 MB
        // heap each cache holds 16384 KB, so the two together take at most an eighth of the heap.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        imageCache = newCache(cacheSize);
        thumbnailCache = newCache(cacheSize);
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The id is created once and committed synchronously, so every later launch reads the same
        // UUID back from the preferences.
        String id = prefs.getString("pref_key_uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("pref_key_uuid", id).commit();
        }
        // The stored text always comes from UUID.toString here, so it parses back. A malformed
        // value would throw IllegalArgumentException.
        uuid = UUID.fromString(id);
        // init is called before loadSounds on the same SoundManager instance.
        SoundManager.getInstance().init(context);
        SoundManager.getInstance().loadSounds();
        DebugLogger.getInstance().init(context);
        AppRater.getInstance().appLaunched(context);
        // Set last, so it becomes true only when every step above has returned without throwing.
        initialized = true;
    }

    private static LruCache<String, Bitmap> newCache(int kiloBytes) {
        return new LruCache<String, Bitmap>(kiloBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The size is in kilobytes to match the cache's capacity unit. A 1024x768 bitmap
                // with 4096 row bytes counts 4096 * 768 / 1024 = 3072. Integer division makes a
                // bitmap under 1 KB count as 0.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    /**
     * Opens the database, creating or upgrading it, then loads the first run's sample data.
     */
    public static void ensureDatabase(Context context, UpgradeListener listener) {
        ClickerDatabase.open(context, listener);
        ClickerDatabase.migrateLegacySettings(context);
    }

    /**
     * Puts Clicker in SDK mode for a start from the host application.
     */
    public static void resetDefaults(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("pref_is_standalone", false).commit();
    }

    /**
     * The values are kept only in static fields, not in preferences, so they must be given again
     * in every new process.
     */
    public static void setRvsSettings(Context context, String server, String name, String key) {
        tenantServer = server;
        tenantName = name;
        tenantKey = key;
    }

    public static String getTenantServer() {
        return tenantServer;
    }

    public static String getTenantName() {
        return tenantName;
    }

    /**
     * Stores the URL of the RVS check, which runs only when one is given.
     */
    public static void setRvsCheckUrl(Context context, String url) {
        // The URL is committed synchronously before the check is switched. A null or empty URL
        // switches the check off.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("pref_key_rvs_check_url", url).commit();
        RvsStatus.setEnabled(url != null && !url.isEmpty());
    }

    public static void setGpsPermDialogEnabled(Context context, boolean enabled) {
        // Kept in memory only, so it returns to true in a new process.
        gpsPermDialogEnabled = enabled;
    }

    public static boolean isGpsPermDialogEnabled() {
        return gpsPermDialogEnabled;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean value) {
        ready = value;
    }

    public static LruCache<String, Bitmap> getImageCache() {
        return imageCache;
    }

    public static LruCache<String, Bitmap> getThumbnailCache() {
        return thumbnailCache;
    }

    public static UUID getUuid() {
        return uuid;
    }

    public static String getRvsUrl() {
        return rvsUrl;
    }

    public static void setRvsUrl(String value) {
        rvsUrl = value;
    }

    public static String getRvsAccessPoint() {
        return rvsAccessPoint;
    }

    public static void setRvsAccessPoint(String value) {
        rvsAccessPoint = value;
    }

    public static String getRvsCustomerName() {
        return rvsCustomerName;
    }

    public static void setRvsCustomerName(String value) {
        rvsCustomerName = value;
    }

    public static String getRvsDbName() {
        return rvsDbName;
    }

    public static void setRvsDbName(String value) {
        rvsDbName = value;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void setSessionActive(boolean value) {
        sessionActive = value;
    }

    public static boolean isSessionStarted() {
        return sessionStarted;
    }

    public static void setSessionStarted(boolean value) {
        sessionStarted = value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    /** The rating prompt is always on; its thresholds decide when it shows. */
    public static boolean isAppiraterEnabled() {
        return true;
    }
}
