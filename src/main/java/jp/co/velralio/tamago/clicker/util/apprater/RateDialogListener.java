/*
 * Handles the three buttons of the rating dialog built in AppRater by recording the choice in the
 * preferences that AppRater.showRatingDialogIfNeeded reads before prompting again. Rate opens the
 * store page and marks the current version rated, Later stores a timestamp, and No sets a never
 * flag that lasts until checkVersion sees a new version.
 */
package jp.co.velralio.tamago.clicker.util.apprater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.sql.Date;

public final class RateDialogListener implements DialogInterface.OnClickListener {

    /**
     * Held for the dialog's lifetime; each branch does nothing when it is null.
     */
    private Context context;

    public RateDialogListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE: // Rate now.
            if (context != null) {
                // Move to the Google Play Store
                String appId = context.getApplicationInfo().packageName;
                // The market: scheme needs a store app; when no activity handles it,
                // ActivityNotFoundException switches to the web store page for the same package
                // name.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appId)));
                    Logger.logEvent(getClass(),
                            "rateViaPlayStore()",
                            "market://details?id=" + appId);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + appId)));
                    Logger.logEvent(getClass(),
                            "rateViaBrowser()",
                            "http://play.google.com/store/apps/details?id="
                                    + appId);
                }
                // Do not prompt again for this version
                PrefsHelper.putBoolean(context,
                        PrefsHelper.DATA_CURR_VERSION_RATED, true);
            }
            break;
        case DialogInterface.BUTTON_NEUTRAL: // Later.
            if (context != null) {
                PrefsHelper.putBoolean(context,
                        PrefsHelper.DATA_RATE_LATER, true);
                // AppRater compares this time with now and prompts again only once more than
                // DaysBeforeReminding (default 1 day, 86,400,000 ms) has passed.
                long now = System.currentTimeMillis();
                PrefsHelper.putLong(context,
                        PrefsHelper.DATA_RATE_LATER_DATE, now);
                Logger.logEvent(getClass(), "remindMeLater()",
                        (new Date(now)).toString());
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE: // No, thanks.
            if (context != null) {
                // After this, AppRater shows no dialog until checkVersion clears the flag when the
                // stored version name changes.
                boolean disable = true;
                PrefsHelper.putBoolean(context,
                        PrefsHelper.DATA_RATE_NEVER, disable);
                Logger.logEvent(getClass(), "disableRate()",
                        "" + disable);
            }
            break;
        // Any other button code leaves the preferences unchanged.
        default:
            break;
        }
    }

}
