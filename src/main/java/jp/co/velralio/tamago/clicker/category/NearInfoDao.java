/*
 * Stores and reads the location (latitude, longitude, radius) tied to a link. LinkDao.insert calls
 * insert with the new link id, and LinkDao.findByPageId calls readNearInfo on each row it reads.
 * Errors are logged and kept in a static lastError rather than thrown.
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
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.NearInfoProvider;

public final class NearInfoDao {

    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * Returns false with "invalid params" for a null context or info, a link id of zero or below,
     * or a negative accuracy.
     */
    public static boolean insert(Context context, int linkId, NearInfo info) {
        boolean result = true;
        if (context == null || info == null || linkId <= 0 || info.getAccuracy() < 0) {
            lastError = "invalid params";
            result = false;
        } else {
            Uri uri = null;
            ContentValues values = new ContentValues();
            values.put("latitude", info.getLatitude());
            values.put("longitude", info.getLongitude());
            // The accuracy is stored in the radius column, which readNearInfo reads back as the
            // third constructor argument.
            values.put("radius", info.getAccuracy());
            values.put("linkId", linkId);

            ContentResolver cr = context.getContentResolver();
            try {
                uri = cr.insert(NearInfoProvider.CONTENT_URI, values);
            } catch (SQLiteConstraintException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            }
            // A caught provider exception leaves uri null, so the result is false and lastError
            // keeps the exception message; a non-numeric last segment makes Integer.valueOf throw
            // NumberFormatException.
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
     * Returns null unless all three columns exist and are non-null. For example, latitude and
     * longitude set but radius NULL gives null, and LinkDao then leaves the link's near info
     * unset.
     */
    public static NearInfo readNearInfo(Cursor cursor) {
        NearInfo result = null;
        if (cursor != null) {
            int index;

            boolean latitudeResolved = false;
            boolean longitudeResolved = false;
            boolean radiusResolved = false;

            double latitude = 0.0;
            double longitude = 0.0;
            double radius = 0.0;

            index = cursor.getColumnIndex("latitude");
            if (index != -1) {
                // Whether a value is present comes from isNull, not from the value itself, so a
                // stored 0.0 counts as present while NULL does not.
                latitudeResolved = !cursor.isNull(index);
                latitude = cursor.getDouble(index);
            }

            index = cursor.getColumnIndex("longitude");
            if (index != -1) {
                longitudeResolved = !cursor.isNull(index);
                longitude = cursor.getDouble(index);
            }

            index = cursor.getColumnIndex("radius");
            if (index != -1) {
                radiusResolved = !cursor.isNull(index);
                radius = cursor.getDouble(index);
            }

            boolean allRequired = latitudeResolved && longitudeResolved && radiusResolved;

            if (allRequired) {
                result = new NearInfo(latitude, longitude, radius);
            }
        }

        return result;
    }
}
