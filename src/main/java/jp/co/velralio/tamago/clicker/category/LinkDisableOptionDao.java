/*
 * Writes and reads disable options attached to a single link through the link disable option
 * provider. insertAll loops insert over a list and reports success if any row was stored;
 * findByLinkId queries by link id and converts rows with readDisableOption. Failures are logged
 * and recorded in the static lastError, which no method resets.
 */
package jp.co.velralio.tamago.clicker.category;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkDisableOptionProvider;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Data access object for link disable options.
 */
public final class LinkDisableOptionDao {

    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * Partial success counts, so three options with one stored gives true. A null context or a
     * null or empty list gives "invalid params" and false.
     */
    public static boolean insertAll(Context context, int linkId, List<DisableOption> options) {
        boolean result = false;
        if (context != null && options != null && !options.isEmpty()) {
            int countSuccess = 0;
            for (DisableOption option : options) {
                // linkId is not checked here; LinkDao passes the id parsed from the new link's
                // URI.
                if (LinkDisableOptionDao.insert(context, linkId, option)) {
                    countSuccess++;
                }
            }
            result = countSuccess > 0;
        } else {
            lastError = "invalid params";
        }
        return result;
    }

    private static boolean insert(Context context, int linkId, DisableOption option) {
        boolean result = false;

        if (context != null && option != null) {
            ContentValues params = new ContentValues();
            params.put("option", option.getOption());
            params.put("disableType", option.getDisableType());
            params.put("linkId", linkId);
            Uri uri = null;
            ContentResolver cr = context.getContentResolver();
            try {
                uri = cr.insert(LinkDisableOptionProvider.contentUri, params);
            } catch (SQLiteConstraintException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            }

            // Success means the provider returned a URI. A caught exception leaves uri null, and a
            // non-numeric last segment makes Integer.valueOf throw NumberFormatException.
            result = uri != null;
            if (result) {
                if (Integer.valueOf(uri.getLastPathSegment()) == null) {
                    result = false;
                }
            }
        } else {
            lastError = "invalid params";
        }
        return result;
    }

    /**
     * Returns null rather than an empty list when nothing matches, the context is null or the
     * query fails; LinkDao.attachDisableOptions relies on that null to fall back to page-level
     * options.
     */
    public static List<DisableOption> findByLinkId(Context context, int linkId) {
        List<DisableOption> retResult = null;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            // "ldo." must match the alias the provider's query gives its table.
            String selection = String.format("ldo.%s=?", "linkId");
            String[] selectionArgs = {String.valueOf(linkId)};
            Cursor c = null;
            try {
                c = cr.query(LinkDisableOptionProvider.contentUri, LinkDisableOptionProvider.projection, selection, selectionArgs, null);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }

            if (c != null) {
                try {
                    List<DisableOption> result = new ArrayList<DisableOption>();
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            DisableOption option = readDisableOption(c);
                            if (option != null) {
                                result.add(option);
                            }
                            c.moveToNext();
                        }
                    }
                    retResult = result.isEmpty() ? null : result;
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    c.close();
                }
            }
        }

        return retResult;
    }

    /**
     * Columns are checked in the order id, disableType, option, docName. The first missing one
     * stops the check and the row yields null, which findByLinkId skips.
     */
    private static DisableOption readDisableOption(Cursor cursor) {
        DisableOption option = null;
        if (cursor != null) {
            int id = -1;
            String disableType;
            String disableOption;
            String docName;
            int index = cursor.getColumnIndex("id");
            if (index >= 0) {
                id = cursor.getInt(index);
                index = cursor.getColumnIndex("disableType");
                if (index >= 0) {
                    disableType = cursor.getString(index);
                    index = cursor.getColumnIndex("option");
                    if (index >= 0) {
                        disableOption = cursor.getString(index);
                        index = cursor.getColumnIndex("docName");
                        if (index >= 0) {
                            docName = cursor.getString(index);
                            // docName is passed through AppUtils.substringAfter with the "|"
                            // delimiter before it is stored in the option.
                            docName = AppUtils.substringAfter(docName, "|");

                            option = new DisableOption(id, disableType, disableOption, docName);
                        }
                    }
                }
            }
        }
        return option;
    }
}
