/*
 * Holds the SDK's shared constants in a class that can never be instantiated, because its only
 * constructor is private.
 */
package jp.co.velralio.tamago.clicker;

/**
 * Constants shared by the whole SDK: the log tag and the default texts of pages read from the
 * database.
 */
public final class AppConstants {

    /** Log tag. */
    public static final String TAG = "Clicker";

    /** Default value of page strings that a cursor does not hold. */
    public static final String DEFAULT_STRING = "";

    /** Default value of a page's document attributes. */
    public static final String DEFAULT_TEXT = "";

    private AppConstants() {
    }
}
