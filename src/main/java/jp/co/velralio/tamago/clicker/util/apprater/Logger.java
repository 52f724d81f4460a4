package jp.co.velralio.tamago.clicker.util.apprater;

/**
 * Android log helper class<br>
 * To on/off logging in one place.
 */
public final class Logger {

    // - Method

    public static void logEvent(Class<?> clazz, String method, String msg) {
        // A null class or method produces nothing; a null or empty message skips building the
        // text.
        if (clazz != null && method != null) {
            // Log output is disabled; the message is only assembled
            String className = clazz.getSimpleName();
            if (msg != null && !msg.equals("")) {
                String text = method + ": " + msg;
            }
        }
    }

}
