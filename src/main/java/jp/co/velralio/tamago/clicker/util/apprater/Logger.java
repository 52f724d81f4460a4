package jp.co.velralio.tamago.clicker.util.apprater;

/**
 * Android log helper class<br>
 * To on/off logging in one place.
 */
public final class Logger {

    // - Method

    public static void logEvent(Class<?> clazz, String method, String msg) {
        // Log output is disabled
    }

}
