/*
 * Implements the shared content provider operations for a single table, leaving subclasses to
 * supply the table name, the URI matcher and the two MIME types. Every operation first matches the
 * URI through getUriMatcher, so a subclass must register its table path under code 1 and its /#
 * path under code 2, as the subclasses shown do in their own onCreate. delete, insert, query and
 * update then run against getTableName through the database from ClickerDatabase.getInstance. Only
 * the whole-table URI is accepted for data access, while getType answers both codes.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.category.ClickerDatabase;

public abstract class TableProvider extends ContentProvider {

    /**
     * These must equal the codes subclasses register, and each subclass shown uses the same 1 and
     * 2.
     */
    private static final int ALLROWS = 1;
    private static final int SINGLE_ROW = 2;

    /**
     * Returning false tells Android that the provider failed to load. The subclasses shown
     * override this method to set up their statics and matcher.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Put straight into SQL by every operation, so it must be a plain table name.
     */
    protected abstract String getTableName();

    /**
     * Consulted on every call. It must map the table path to 1 and the item path to 2.
     */
    protected abstract UriMatcher getUriMatcher();

    protected abstract String getTypeDir();

    protected abstract String getTypeItem();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // A URI with an id, or one that is not registered, throws here. Rows are chosen only by
        // selection.
        if (ALLROWS != getUriMatcher().match(uri)) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }

        ClickerDatabase linkerDatabase = ClickerDatabase.getInstance();
        SQLiteDatabase database = null;
        try {
            database = linkerDatabase.getWritableDatabase();
        }
        catch (SQLiteException e) {
            // Rethrows with the message only, without attaching the original exception as its
            // cause.
            throw new SQLiteException(e.getMessage());
        }

        return database.delete(getTableName(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {

        String type = null;
        // Maps code 1 to getTypeDir and code 2 to getTypeItem, and throws for any other URI.
        switch (getUriMatcher().match(uri)) {
        case ALLROWS:
            type = getTypeDir();
            break;
        case SINGLE_ROW:
            type = getTypeItem();
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (ALLROWS != getUriMatcher().match(uri)) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }

        ClickerDatabase linkerDatabase = ClickerDatabase.getInstance();
        SQLiteDatabase database = null;
        try {
            database = linkerDatabase.getWritableDatabase();
        }
        catch (SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }

        long rowID;
        try {
            // Any constraint failure is rethrown with a fixed foreign-key message.
            rowID = database.insertOrThrow(getTableName(), "", values);
        }
        catch (SQLiteConstraintException e) {
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }

        Uri result = null;
        // Appends the new id to the incoming URI, so .../NearInfo with id 4 gives .../NearInfo/4.
        // Otherwise null is returned.
        if (-1 < rowID) {
            result = ContentUris.appendId(uri.buildUpon(), rowID).build();
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if (ALLROWS != getUriMatcher().match(uri)) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }

        ClickerDatabase linkerDatabase = ClickerDatabase.getInstance();
        SQLiteDatabase database = null;
        try {
            database = linkerDatabase.getReadableDatabase();
        }
        catch (SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }

        // A plain single-table read with no grouping, using a readable database.
        return database.query(
                getTableName(),
                projection,
                selection,
                selectionArgs,
                null /*groupBy*/,
                null /*having*/,
                sortOrder
                );
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (ALLROWS != getUriMatcher().match(uri)) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }

        ClickerDatabase linkerDatabase = ClickerDatabase.getInstance();
        SQLiteDatabase database = null;
        try {
            database = linkerDatabase.getWritableDatabase();
        }
        catch (SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }

        // Returns the number of rows updated.
        return database.update(getTableName(), values, selection, selectionArgs);
    }
}
