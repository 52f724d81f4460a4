package jp.co.velralio.tamago.clicker.util.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.NetworkUtils;

/**
 * This class presents the user with a rating dialog, with which the user can
 * rate the app on Android Market.
 * <p>
 * This class monitors the process.<br>
 * The rating dialog is shown if the following use factors match:
 * <ul>
 * <li>[Days until prompt] - Set the number of days that must have elapsed
 * since the user first used your application before they are prompted to rate
 * it</li>
 * <li>[Launches until prompt] - Set the number of times the user must have
 * launched your application before they are prompted to rate it</li>
 * <li>[Significant events until prompt] - Set number of significant events
 * that must occur in the application before the user is prompted to rate it
 * How to use:
 * <ul>
 * <li>Link with your activity.appLaunched();...and the call method:
 * <ul>
 * <li>activity.appLaunched();</li>
 * <li>activity.userDidSignificantEvent();</li>
 * </ul>
 * </li>
 * </ul>
 */
public final class AppRater {

    // - Singleton

    private static AppRater instance;

    /**
     * Creates the single shared instance on first call and reuses it afterwards.
     */
    public static AppRater getInstance() {
        if (instance == null) {
            instance = new AppRater();
        }
        return instance;
    }

    /**
     * Last dialog shown, kept so dismissDialog can close it before a new one replaces it.
     */
    private AlertDialog dialog = null;

    /**
     * Rates the application as several specifications.<br>
     * If the application is activated in a predetermined number of, it will be
     * notified the user to rate the app.
     * 
     * @param context
     *            Context
     */
    public final void appLaunched(Context context) {
        if (context == null) {
            return;
        }
        Logger.logEvent(getClass(), "appLaunched()", "");
        // Check the version, reset the values if updated
        checkVersion(context);
        // Add 1 "number of times the application has been launched"
        PrefsHelper.putInt(context, PrefsHelper.DATA_USES_COUNT,
                PrefsHelper.getInt(context,
                        PrefsHelper.DATA_USES_COUNT, 0) + 1);
        // With force false this call returns at once, so a launch only updates the stored
        // counters.
        showRatingDialogIfNeeded(context, false);
    }

    /**
     * Increments the count of use of the significant event.<br>
     * The last application from a certain number of times call is performed
     * appLaunched (), will be notified to the user.
     * 
     * @param context
     *            Context
     */
    public final void userDidSignificantEvent(Context context) {
        if (context == null) {
            return;
        }
        Logger.logEvent(getClass(), "userDidSignificantEvent()", "");
        // Check the version, reset the values if updated
        checkVersion(context);
        // Add 1 "number of use of the significant event"
        PrefsHelper.putInt(context,
                PrefsHelper.DATA_SIGNIFICANT_EVENT_COUNT,
                PrefsHelper.getInt(context,
                        PrefsHelper.DATA_SIGNIFICANT_EVENT_COUNT, 0) + 1);
        showRatingDialogIfNeeded(context, false);
    }

    /**
     * Does nothing unless force is true. Never shows after "No, thanks" or after rating this
     * version. After "Later", waits DaysBeforeReminding days from the stored date; otherwise needs
     * the days, launches and significant-event counts all to exceed their thresholds, and a
     * network connection.
     */
    public final void showRatingDialogIfNeeded(Context context, boolean force) {
        if (!force) {
            return;
        }
        boolean bingo = false;
        // Check the necessity of the dialog
        // Not going necessary in any of the following cases
        if (context == null) {
            // no context
        } else if (PrefsHelper.getBoolean(context,
                PrefsHelper.DATA_RATE_NEVER)) {
            // "no more rating"
        } else if (PrefsHelper.getBoolean(context,
                PrefsHelper.DATA_CURR_VERSION_RATED)) {
            // "rating has been done for this version"
        } else {
            boolean rateLater = PrefsHelper.getBoolean(context,
                    PrefsHelper.DATA_RATE_LATER);
            long now = System.currentTimeMillis();
            if (rateLater) {
                // Defaulting to now makes the elapsed time 0, so a missing date never triggers the
                // reminder.
                long rateLaterDate = PrefsHelper.getLong(context,
                        PrefsHelper.DATA_RATE_LATER_DATE, now);
                // Default is one day when no value has been stored.
                float daysBeforeReminding = PrefsHelper.getFloat(context,
                        PrefsHelper.DATA_DAYS_BEFORE_REMINDING, 1f);
                bingo = now - rateLaterDate > PrefsHelper
                        .daysToMillis(daysBeforeReminding);
            } else {
                float daysUntilPrompt = PrefsHelper.getFloat(context,
                        PrefsHelper.DATA_DAYS_UNTIL_PROMPT, 0f);
                // With both defaults (0 days, date 0) this check always passes.
                long firstLaunchDate = PrefsHelper.getLong(context,
                        PrefsHelper.DATA_FIRST_LAUNCH_DATE, 0L);
                if (now - firstLaunchDate < PrefsHelper
                        .daysToMillis(daysUntilPrompt)) {
                    // "no more days since the initial startup"
                } else {
                    int usesCount = PrefsHelper.getInt(context,
                            PrefsHelper.DATA_USES_COUNT, 0);
                    int usesUntilPrompt = PrefsHelper.getInt(context,
                            PrefsHelper.DATA_USES_UNTIL_PROMPT, 0);
                    // Strictly greater is required: with the default threshold 0, at least one
                    // launch must be counted.
                    if (usesCount <= usesUntilPrompt) {
                        // "the number of times the application has been
                        // launched enough"
                    } else {
                        // Default threshold 3, so at least 4 significant events are needed.
                        int significantEventsUntilPrompt = PrefsHelper
                                .getInt(
                                        context,
                                        PrefsHelper.DATA_SIGNIFICANT_EVENTS_UNTIL_PROMPT,
                                        3);
                        if (PrefsHelper.getInt(context,
                                PrefsHelper.DATA_SIGNIFICANT_EVENT_COUNT, 0) <= significantEventsUntilPrompt) {
                            // "the number of times the use of the significant
                            // event has been enough"
                        } else {
                            // bingo!
                            bingo = true;
                        }
                    }
                }
            }
        }
        // If necessary and network connection is available, and rating can be
        // done
        if (bingo && NetworkUtils.isNetworkAvailable(context)) {
            // bingo, show the rating Dialog
            if (context == null) {
                Logger.logEvent(getClass(),
                        "showAppRaterDialog()", "no context");
            } else {
                // Turn off the old dialog
                dismissDialog();
                // Create a new dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // - OnClickListener of Dialog
                RateDialogListener listener = new RateDialogListener(context);
                // - Prepare for text on Dialog
                String appName = context
                        .getString(context.getApplicationInfo().labelRes);
                // Resources are looked up by name; the %s-style placeholder in the text receives
                // the app label.
                String strRate = context.getString(AppUtils.getStringId(context, "zclicker_ids_appirater_rate"));
                strRate = String.format(strRate, appName);
                String strMessage = context.getString(AppUtils.getStringId(context, "zclicker_ids_appirater_message"));
                strMessage = String.format(strMessage, appName);
                String strLater = context
                        .getString(AppUtils.getStringId(context, "zclicker_ids_appirater_later"));
                String strNo = context.getString(AppUtils.getStringId(context,
                        "zclicker_ids_appirater_no"));
                // - Set the message
                builder.setTitle(strRate);
                builder.setMessage(strMessage);
                // The positive button reuses the title text; RateDialogListener tells the three
                // buttons apart by which one was pressed.
                builder.setPositiveButton(strRate, listener);
                builder.setNeutralButton(strLater, listener);
                builder.setNegativeButton(strNo, listener);
                // - Show Dialog
                dialog = builder.create();
                // Do not allow closing the dialog by tapping outside
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    /**
     * When no version is stored or it differs from the installed versionName, stores the new
     * version and resets the first-launch date, both counters and the rated, later and never
     * flags, so each version is prompted afresh.
     */
    private void checkVersion(Context context) {
        String version = null;
        String packageName = context.getApplicationInfo().packageName;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logEvent(getClass(), "init()", "app version not found!");
        }
        String currVersion = null;
        if (context != null) {
            currVersion = context.getSharedPreferences(
                    "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).getString(
                    PrefsHelper.DATA_CURR_VERSION, null);
        }
        if (currVersion == null || !currVersion.equals(version)) {
            if (context != null) {
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE).edit();
                editor.putString(PrefsHelper.DATA_CURR_VERSION, version);
                editor.commit();
            }
            PrefsHelper.putLong(context,
                    PrefsHelper.DATA_FIRST_LAUNCH_DATE,
                    System.currentTimeMillis());
            PrefsHelper.putInt(context, PrefsHelper.DATA_USES_COUNT, 0);
            PrefsHelper.putInt(context,
                    PrefsHelper.DATA_SIGNIFICANT_EVENT_COUNT, 0);
            PrefsHelper.putBoolean(context,
                    PrefsHelper.DATA_CURR_VERSION_RATED, false);
            PrefsHelper.putBoolean(context, PrefsHelper.DATA_RATE_LATER,
                    false);
            PrefsHelper.putBoolean(context, PrefsHelper.DATA_RATE_NEVER,
                    false);
        }
    }

    /**
     * Closes the dialog only if it is still on screen.
     */
    public final void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
