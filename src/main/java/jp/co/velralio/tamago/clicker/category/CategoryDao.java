/*
 * Static helpers that read and change the category table through the content provider at
 * CategoryProvider.contentUri, using its id, name and ord columns. Names are matched without
 * regard to case, and findCategoryId is the shared lookup that addCategory and renameCategory use
 * to avoid duplicate names. Failures come back as return codes (-1, -2 or null) plus a message in
 * the static lastError, exposed by getLastError and shared by every caller. New categories are
 * placed after the current largest ord.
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
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.db.provider.CategoryProvider;

/**
 * Category data operation class.
 */
public final  class CategoryDao {

    /**
     * Holds the message of the most recent failure from any method here; successful calls other
     * than deleteCategory leave the old text in place, so it is meaningful only right after a
     * failing return.
     */
    private static String lastError = "";

    /**
     * Returns the last error message.
     * @return result
     */
    public static String getLastError() {
        return lastError;
    }

    /**
     * Creates category.
     * @param context
     *            context
     * @param name
     *            name
     * @return id
     */
    public static int addCategory(Context context, String name) {
        int ret = -1;
        // A null argument, or a name that is blank once trimmed, returns -1 before any query; the
        // trimmed name is what gets stored and looked up.
        if (context == null || name == null) {
            lastError = "invalid params";
            return ret;
        }
        String simpleName = name.trim();
        if (simpleName.isEmpty()) {
            lastError = "invalid params";
            return ret;
        }

        // The new row's ord is one past the largest existing one, so existing ords 1, 2 and 5 give
        // the new category an ord of 6.
        int maxOrder = getMaxOrder(context);
        ContentResolver contentResolver = context.getContentResolver();
        Uri result = null;
        ContentValues values = new ContentValues();
        values.put("name", simpleName);
        values.put("ord", maxOrder + 1);
        // skip the insert if the specified name exists.
        ret = findCategoryId(context, simpleName);
        if (ret == -1) {
            try {
                result = contentResolver.insert(CategoryProvider.contentUri, values);
            } catch (SQLiteConstraintException ex) {
                Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
                lastError = ex.getMessage();
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                lastError = e.getMessage();
            }
        }

        // result stays null both when the insert fails and when an existing id was found, so
        // lastError is set in either case. After an insert, the provider's returned URI must end
        // in the numeric id, which becomes the return value.
        if (result != null) {
            ret = Integer.parseInt(result.getLastPathSegment());
        } else {
            lastError = "Insert operation failed.";
        }

        return ret;
    }

    /**
     * Get All Category as list.
     * @param context
     *            context
     * @return list of category
     */
    public static List<Category> getCategories(Context context) {
        // Returns null for a null context, a null cursor, an empty table or a query error;
        // otherwise it returns a list in the provider's default order, since no sort order is
        // passed.
        List<Category> entities = null;

        if (context == null) {
            return entities;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(CategoryProvider.contentUri,
                    CategoryProvider.projection, null, null, null);

            if (cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToFirst()) {
                    entities = new ArrayList<Category>();

                    while (!cursor.isAfterLast()) {
                        Category entry;

                        if (cursor == null) {
                            entry = null;
                        } else {
                            int index = cursor
                                    .getColumnIndex("id");
                            // A row missing any of the id, name or ord columns yields no entry and
                            // is skipped rather than failing the whole list.
                            if (index < 0) {
                                entry = null;
                            } else {
                                int id = cursor.getInt(index);
                                index = cursor.getColumnIndex("name");

                                if (index < 0) {
                                    entry = null;
                                } else {
                                    String name = cursor.getString(index);
                                    index = cursor
                                            .getColumnIndex("ord");
                                    if (index < 0) {
                                        entry = null;
                                    } else {
                                        int ord = cursor.getInt(index);
                                        entry = new Category(id, name, ord);
                                    }
                                }
                            }
                        }

                        if (entry != null) {
                            entities.add(entry);
                        }
                        // The cursor advances whether or not the row was kept, so the loop always
                        // ends at isAfterLast.
                        cursor.moveToNext();
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                cursor.close();
            }
        } catch (SQLException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            lastError = e.getMessage();
        }

        return entities;
    }

    /**
     * Delete category by name.
     * @param context
     *            context
     * @param name
     *            name
     * @return error message
     */
    public static String deleteCategory(Context context, String name) {
        String result;

        if (context == null || name == null) {
            result = "invalid params";
            lastError = "invalid params";
            return result;
        }

        ContentResolver contentResolver = context.getContentResolver();

        int affect = 0;

        try {
            // The match ignores case, so deleting "dog" also removes a row named "Dog".
            affect = contentResolver
                    .delete(CategoryProvider.contentUri,
                            "name COLLATE NOCASE =?",
                            new String[] { name });
        } catch (SQLException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            lastError = e.getMessage();
        }

        // Only exactly one removed row counts as success, and no match, several matches or an
        // exception all count as failure. On success, PageHelper.isDatabaseConsistent runs and its
        // last message becomes both lastError and the return value.
        boolean ret = affect == 1;
        if (ret) {
            PageHelper.isDatabaseConsistent(context);
            lastError = PageHelper.getLastMessage();
        } else {
            lastError = "Delete operation failed.";
        }
        result = lastError;
        return result;
    }

    /**
     * Find category by name.
     * @param context
     *            context
     * @param name
     *            name
     * @return id
     */
    public static int findCategoryId(Context context, String name) {
        // Returns an id only when exactly one row matches the name without regard to case; no
        // match, several matches, a missing id column or a query error all give -1.
        int ret = -1;
        if (context == null || name == null) {
            return ret;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            String[] proj = new String[] { "id" };
            cursor = contentResolver.query(CategoryProvider.contentUri, proj,
                    "name COLLATE NOCASE =?",
                    new String[] { name }, null);

            if (cursor == null) {
                return ret;
            }

            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                int index = cursor.getColumnIndex("id");
                if (index >= 0) {
                    ret = cursor.getInt(index);
                }
            }
        } catch (SQLException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            lastError = e.getMessage();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Returns the category name from the cursor.
     * @param cursor
     *            cursor
     * @return name
     */
    public static String getCategoryName(Cursor cursor) {
        // Reads the name column of the cursor's current row without moving the cursor, and returns
        // null for a null cursor or when the column is absent.
        String name = null;
        if (cursor == null) {
            return name;
        }

        int index = cursor.getColumnIndex("name");
        if (index != -1) {
            name = cursor.getString(index);
        }

        return name;
    }

    /**
     * Returns max order.
     * @param context
     *            context
     * @return max order
     */
    private static int getMaxOrder(Context context) {
        // Falls back to 0 for a null context, a null cursor or a query error, so addCategory then
        // gives the new category an ord of 1.
        int result = 0;
        if (context == null) {
            return result;
        }

        String[] projection = new String[1];
        // The aggregate is aliased back to ord so that getColumnIndex("ord") finds it in the
        // single result row.
        projection[0] = String.format("MAX(%s) AS %s", "ord",
                "ord");
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(CategoryProvider.contentUri, projection,
                    null, null, null);

            if (cursor == null) {
                return result;
            }

            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("ord");
                    result = index < 0 ? 0 : cursor.getInt(index);
                }
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            lastError = e.getMessage();
        }

        return result;
    }

    /**
     * Rename category by name.
     * @param context
     *            context
     * @param srcName
     *            source name
     * @param destName
     *            destination name
     * @return id
     */
    public static int renameCategory(Context context, String srcName,
            String destName) {
        int id = -1;
        if (context == null || srcName == null || destName == null) {
            return id;
        }
        // Unlike addCategory, neither name is trimmed, and destName is stored exactly as given.
        if (srcName.isEmpty() || destName.isEmpty()) {
            return id;
        }

        ContentResolver contentResolver = context.getContentResolver();
        int affect = -1;
        ContentValues values = new ContentValues();
        values.put("name", destName);

        // A change of case alone is allowed; otherwise the target name must be free, ignoring
        // case. Returns -1 for invalid input, a missing source or a failed update, -2 when the
        // target is taken, and otherwise the source id.
        if (srcName.equalsIgnoreCase(destName)
                || findCategoryId(context, destName) == -1) {
            // The source id is looked up before updating, so a missing source gives -1 without
            // touching the table; renaming "Dog" to "dog" skips the free-name check, finds the id
            // and changes only that row's case.
            id = findCategoryId(context, srcName);

            if (id != -1) {
                try {
                    affect = contentResolver
                            .update(CategoryProvider.contentUri, values,
                                    "name COLLATE NOCASE =?",
                                    new String[] { srcName });
                } catch (SQLiteConstraintException ex) {
                    Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
                    lastError = ex.getMessage();
                } catch (SQLException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                    lastError = e.getMessage();
                }
            }
            // affect is still -1 when the source was missing or the update threw, so both of those
            // paths report failure here as well.
            if (affect != 1) {
                id = -1;
                lastError = "Update operation failed.";
            }
        } else {
            id = -2;
        }

        return id;
    }
}
