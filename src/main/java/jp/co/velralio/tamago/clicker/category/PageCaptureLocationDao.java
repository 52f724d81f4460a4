/*
 * Keeps one capture location per page: findByPageId reads it, insert writes latitude, longitude
 * and accuracy for a page id, and deleteByPageId removes it. Failures are logged and stored in a
 * static lastError rather than thrown.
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

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;

/**
 * Data access object for page capture locations.
 */
public final class PageCaptureLocationDao {

    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * Returns null for a null context or a page id of zero or below (with "invalid params"), a
     * failed query, or any row count other than one; two rows for the same page give null, not the
     * first row.
     */
    public static PageCaptureLocation findByPageId(final Context context, final int pageId) {
        PageCaptureLocation result = null;

        if (context != null && pageId > 0) {
            ContentResolver cr = context.getContentResolver();

            Cursor c = null;
            String selection = String.format("%s=?", "pageId");
            String selectionArgs[] = { String.valueOf(pageId) };

            try {
                c = cr.query(PageCaptureLocationProvider.CONTENT_URI, PageCaptureLocationProvider.columns,
                        selection, selectionArgs, null);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
            if (c != null) {
                // The row count is checked first so that fields are read only when exactly one
                // location matches.
                int countRecords = c.getCount();

                if (countRecords == 1) {
                    c.moveToFirst();
                    if (c != null) {
                        int id = -1;
                        double latitude = 0;
                        double longitude = 0;
                        double accuracy = 0;

                        // A missing coordinate column leaves its value at 0, but a missing id
                        // column leaves -1, which fails the id > 0 check below and gives null.
                        int index = c.getColumnIndex("id");
                        if (index != -1) {
                            id = c.getInt(index);
                        }

                        index = c.getColumnIndex("latitude");
                        if (index != -1) {
                            latitude = c.getDouble(index);
                        }

                        index = c.getColumnIndex("longitude");
                        if (index != -1) {
                            longitude = c.getDouble(index);
                        }

                        index = c.getColumnIndex("accuracy");
                        if (index != -1) {
                            accuracy = c.getDouble(index);
                        }

                        boolean allRequired = id > 0;
                        if (allRequired) {
                            result = new PageCaptureLocation(id, latitude, longitude, accuracy);
                        }
                    }
                }
                c.close();
            }
        } else {
            lastError = "invalid params";
        }

        return result;
    }

    /**
     * A null argument, a non-positive pageId or a negative accuracy gives "invalid params" and
     * false.
     */
    public static boolean insert(Context context, int pageId, PageCaptureLocation info) {
        boolean result = true;
        if (context == null || info == null || pageId <= 0 || info.getAccuracy() < 0) {
            lastError = "invalid params";
            result = false;
        } else {
            Uri uri = null;
            ContentValues values = new ContentValues();
            values.put("latitude", info.getLatitude());
            values.put("longitude", info.getLongitude());
            values.put("accuracy", info.getAccuracy());
            values.put("pageId", pageId);

            ContentResolver cr = context.getContentResolver();
            try {
                uri = cr.insert(PageCaptureLocationProvider.CONTENT_URI, values);
            } catch (SQLiteConstraintException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            }
            // Only a returned URI counts as success. A caught exception leaves uri null, and a
            // non-numeric last segment makes Integer.valueOf throw NumberFormatException.
            result = uri != null;
            if (result) {
                if (Integer.valueOf(uri.getLastPathSegment()) == null) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Returns false only for a null context, and leaves lastError untouched then. count starts at
     * 0, so a caught exception still gives true, as does deleting zero rows; a page with no stored
     * location returns true.
     */
    public static boolean deleteByPageId(Context context, int pageId) {
        boolean result = context != null;
        if (result) {
            String where = String.format("%s=?", "pageId");
            ContentResolver cr = context.getContentResolver();
            int count = 0;
            try {
                count = cr.delete(PageCaptureLocationProvider.CONTENT_URI, where, new String[] { String.valueOf(pageId) });
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            }
            result = count >= 0;
        }
        return result;
    }

}
