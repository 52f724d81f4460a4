package jp.co.velralio.tamago.clicker;

/**
 * Constants shared by the whole SDK: the log tag (under the three names the code uses) and the
 * default texts of pages read from the database.
 */
public final class AppConstants {

    /** Log tag. */
    public static final String TAG = "Clicker";

    /** Log tag, second name. */
    public static final String LOG_TAG = TAG;

    /** Log tag, third name. */
    public static final String logTag = TAG;

    /** Default value of page strings that a cursor does not hold. */
    public static final String DEFAULT_STRING = "";

    /** Default value of a page's document attributes. */
    public static final String DEFAULT_TEXT = "";

    private AppConstants() {
    }
}
