/*
 * Writes, reads and deletes disable options attached to a page, through the page disable option
 * provider. insertAll stores a list for a page id and findByPageId reads a page's options.
 * findByLinkId reaches a page's options from a link id through its hotspot, and LinkDao uses it as
 * the fallback when a link has no options of its own. Rows become DisableOption objects via
 * readDisableOption; errors are logged and kept in a static lastError.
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
import jp.co.velralio.tamago.clicker.model.db.provider.PageDisableOptionProvider;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Data access object for page disable options.
 */
public final class PageDisableOptionDao {

    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * True when at least one option was stored, such as one of four. A null context or a null or
     * empty list gives "invalid params" and false, and the page id itself is not checked.
     */
    public static boolean insertAll(Context context, int pageId, List<DisableOption> options) {
        boolean result = false;
        if (context != null && options != null && !options.isEmpty()) {
            int countSuccess = 0;
            for (DisableOption option : options) {
                if (PageDisableOptionDao.insert(context, pageId, option)) {
                    countSuccess++;
                }
            }
            result = countSuccess > 0;
        } else {
            lastError = "invalid params";
        }
        return result;
    }

    private static boolean insert(Context context, int pageId, DisableOption option) {
        // The initial true is always replaced, either by whether a URI came back or by false for a
        // null context or option.
        boolean result = true;

        if (context != null && option != null) {
            ContentValues params = new ContentValues();
            params.put("option", option.getOption());
            params.put("disableType", option.getDisableType());
            params.put("pageId", pageId);
            Uri uri = null;
            ContentResolver cr = context.getContentResolver();
            try {
                uri = cr.insert(PageDisableOptionProvider.CONTENT_URI, params);
            } catch (SQLiteConstraintException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            }

            // A caught provider exception leaves uri null, and a URI whose last segment is not
            // numeric makes Integer.valueOf throw NumberFormatException.
            result = uri != null;
            if (result) {
                if (Integer.valueOf(uri.getLastPathSegment()) == null) {
                    result = false;
                }
            }
        } else {
            lastError = "invalid params";
            result = false;
        }
        return result;
    }

    /**
     * Returns null when the context is null, the query fails or no row yields an option, so
     * callers get either a non-empty list or null.
     */
    public static List<DisableOption> findByPageId(Context context, int pageIdInput) {
        List<DisableOption> result = null;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            // "pdo." must match the alias the provider's query gives the page disable option
            // table; the subquery in findByLinkId relies on the same alias.
            String selection = String.format("pdo.%s=?", "pageId");
            String selectionArgs[] = { String.valueOf(pageIdInput) };
            Cursor c = null;
            try {
                c = cr.query(PageDisableOptionProvider.CONTENT_URI, PageDisableOptionProvider.projection, selection,
                        selectionArgs, null);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }

            if (c != null) {
                try {
                    List<DisableOption> resultTmp = new ArrayList<DisableOption>();
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            DisableOption option = readDisableOption(c);
                            if (option != null) {
                                resultTmp.add(option);
                            }
                            c.moveToNext();
                        }
                    }
                    result = resultTmp.isEmpty() ? null : resultTmp;
                } finally {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * The formatted selection reads EXISTS (SELECT 1 FROM Hotspot h JOIN Link l ON h.id =
     * l.hotspotId WHERE pdo.pageId = h.pageId AND l.id = ?). Example: link 7 has hotspotId 3 and
     * hotspot 3 has pageId 12, so every option row with pageId 12 matches. Returns null when none
     * match.
     */
    public static List<DisableOption> findByLinkId(Context context, int linkId) {
        List<DisableOption> result = null;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            // @formatter:off
            String selection = String.format(
                            "EXISTS (" +
                            "   SELECT 1 FROM %s h" +
                            "   JOIN %s l ON h.%s = l.%s" +
                            "   WHERE pdo.%s = h.%s" +
                            "   AND l.%s = ?)",
                            "Hotspot", "Link", "id", "hotspotId",
                            "pageId", "pageId",
                            "id");
            // @formatter:on

            String selectionArgs[] = { String.valueOf(linkId) };
            Cursor c = null;
            try {
                c = cr.query(PageDisableOptionProvider.CONTENT_URI, PageDisableOptionProvider.projection, selection,
                        selectionArgs, null);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }

            if (c != null) {
                // The finally block closes the cursor even if reading a row throws.
                try {
                    List<DisableOption> resultTmp = new ArrayList<DisableOption>();
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            DisableOption option = readDisableOption(c);
                            if (option != null) {
                                resultTmp.add(option);
                            }
                            c.moveToNext();
                        }
                    }
                    result = resultTmp.isEmpty() ? null : resultTmp;
                } finally {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * Returns false only for a null context. Since count starts at 0, a caught exception and a
     * delete of zero rows both return true.
     */
    public static boolean deleteByPageId(Context context, int pageId) {
        boolean result = context != null;
        if (result) {
            String where = String.format("%s=?", "pageId");
            ContentResolver cr = context.getContentResolver();
            int count = 0;
            try {
                count = cr.delete(PageDisableOptionProvider.CONTENT_URI, where, new String[] { String.valueOf(pageId) });
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            }
            result = count >= 0;
        }
        return result;
    }

    /**
     * Columns are checked in the order id, disableType, option, docName; if any is missing the row
     * gives null and the finder skips it.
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
                            // docName passes through AppUtils.substringAfter with the "|"
                            // delimiter before it becomes part of the option.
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
