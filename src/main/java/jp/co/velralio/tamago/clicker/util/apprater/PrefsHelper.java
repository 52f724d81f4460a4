package jp.co.velralio.tamago.clicker.util.apprater;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Android preferences helper class.
 */
public final class PrefsHelper {

    // - DATA - Applichave specification which for the case to be released in
    // - DATA - specific conditions.

    /** Version */
    static final String DATA_CURR_VERSION = "CurrVersion";
    /** 1. Days until prompt at its initial startup */
    static final String DATA_DAYS_UNTIL_PROMPT = "DaysUntilPrompt";
    /** 2. Days before reminding */
    static final String DATA_DAYS_BEFORE_REMINDING = "DaysBeforeReminding";
    /** 3. Number of starts in the prompt */
    static final String DATA_USES_UNTIL_PROMPT = "UsesUntilPrompt";
    /** 4. Number of events to use in the prompt */
    static final String DATA_SIGNIFICANT_EVENTS_UNTIL_PROMPT = "SignificantEventsUntilPrompt";

    // - DATA - Filled in the following variable depending on the user's
    // - DATA - operation or state.

    /** Initial launch date */
    static final String DATA_FIRST_LAUNCH_DATE = "FirstLaunchDate";
    /** Number of times the application has been launched */
    static final String DATA_USES_COUNT = "UsesCount";
    /** The number of times the use of the significant event */
    static final String DATA_SIGNIFICANT_EVENT_COUNT = "SignificantEventCount";
    /** Whether rated on current version */
    static final String DATA_CURR_VERSION_RATED = "CurrVersionRated";
    /** Rate later */
    static final String DATA_RATE_LATER = "RateLater";
    /** Remind rate later date */
    static final String DATA_RATE_LATER_DATE = "RateLaterDate";
    /** Rate never */
    static final String DATA_RATE_NEVER = "RateNever";

    // - Method (for SharedPreferences)

    /**
     * SharedPreferences.getLong()
     * 
     * @param context
     *            Context
     * @param key
     *            Key
     * @param defValue
     *            Default value
     */
    public static long getLong(Context context, String key, long defValue) {
        // All values live in one preferences file opened in MODE_PRIVATE. With a null context,
        // getters return the default and setters do nothing.
        return context != null ? context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).getLong(key, defValue)
                : defValue;
    }

    public static int getInt(Context context, String key, int defValue) {
        return context != null ? context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).getInt(key, defValue)
                : defValue;
    }

    public static float getFloat(Context context, String key, float defValue) {
        return context != null ? context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).getFloat(key, defValue)
                : defValue;
    }

    /**
     * A missing key reads as false, so every flag starts off.
     */
    public static boolean getBoolean(Context context, String key) {
        return context != null ? context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).getBoolean(key, false)
                : false;
    }

    public static void putLong(Context context, String key, long value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).edit();
            editor.putLong(key, value);
            // commit writes to disk synchronously before returning; its success result is not
            // checked.
            editor.commit();
        }
    }

    public static void putFloat(Context context, String key, float value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    public static void putInt(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    // - Method (others)

    public static long daysToMillis(float days) {
        // Product is computed in float and the cast truncates toward zero, e.g. 0.5f gives
        // 43200000 and 1.5f gives 129600000; very large day counts lose precision.
        return (long) (days * 24 * 60 * 60 * 1000);
    }

}
