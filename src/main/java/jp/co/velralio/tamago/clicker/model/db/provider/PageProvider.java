/*
 * Serves the Page table directly as a content provider, without joins, and holds its column names
 * and a statement that adds the gpsSettingFlag column. onCreate derives the authority, content URI
 * and MIME types from the package name into static fields and registers the Page and Page/#
 * patterns. Every data method accepts only the whole-table URI, gets the database from
 * ClickerDatabase, and runs its operation against Page.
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

/**
 * Page information related data access provider(content provider mechanism on android)
 */
public class PageProvider extends ContentProvider {

    public static String packageName = "";
    public static String AUTHORITY = "";
    public static Uri CONTENT_URI = null;
    public static String TYPE_DIR = "";
    public static String TYPE_ITEM = "";

    private static final int ALLROWS = 1;
    private static final int SINGLE_ROW = 2;

    /**
     * Ten column names, gpsSettingFlag included.
     */
    public static final String[] columns = { "id", "docName", "pageTitle",
            "serverPageId", "thumbnailImage", "recogPointX", "recogPointY",
            "revision", "width", "gpsSettingFlag" };
    /**
     * ALTER TABLE adds gpsSettingFlag to an existing Page table, and rows already present read 0
     * through the default.
     */
    public static final String addGpsColumnSql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
            "Page", "gpsSettingFlag");

    /**
     * Returns NO_MATCH for every URI until onCreate registers Page and Page/#.
     */
    private static final UriMatcher uriMatcher;

    static {
        // Content URI matching
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Only the Page path is accepted, so an id in the path is never applied. Rows come from
        // selection.
        if (ALLROWS != uriMatcher.match(uri)) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }

        ClickerDatabase linkerDatabase = ClickerDatabase.getInstance();
        SQLiteDatabase database = null;
        try {
            database = linkerDatabase.getWritableDatabase();
        }
        catch (SQLiteException e) {
            // Only the message survives the rethrow, because the original exception is not passed
            // on as its cause.
            throw new SQLiteException(e.getMessage());
        }

        // Returns the number of Page rows removed. When foreign key enforcement is on,
        // PageCaptureLocation rows that point at them are deleted as well through their ON DELETE
        // CASCADE.
        return database.delete("Page", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {

        String type = null;
        // Answers for both registered patterns, although the data methods accept only code 1. Any
        // other URI throws.
        switch(uriMatcher.match(uri)) {
        case ALLROWS:
            type = TYPE_DIR;
            break;
        case SINGLE_ROW:
            type = TYPE_ITEM;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (ALLROWS != uriMatcher.match(uri)) {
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
            // A failed constraint surfaces as a new SQLiteConstraintException with a fixed message
            // rather than as a -1 return.
            rowID = database.insertOrThrow("Page", "", values);
        }
        catch  (SQLiteConstraintException e) {
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }

        Uri result = null;
        // Appends the new id to the table URI, so .../Page with id 12 gives .../Page/12.
        if (-1 < rowID) {
            result = ContentUris.appendId(uri.buildUpon(), rowID).build();
        }

        return result;
    }

    @Override
    public boolean onCreate() {

        // Fills the shared statics. The authority becomes the package name plus
        // .provider.PageProvider.
        packageName = getContext().getPackageName();

        AUTHORITY = packageName + ".provider." + PageProvider.class.getSimpleName();

        CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Page");

        TYPE_DIR = "vnd.android.cursor.dir/" + packageName + "Page";
        TYPE_ITEM = "vnd.android.cursor.item/" + packageName + "Page";

        // Regist content URI to matcher
        uriMatcher.addURI(AUTHORITY, "Page",     ALLROWS);
        // Page/5 matches code 2 and Page matches code 1.
        uriMatcher.addURI(AUTHORITY, "Page/#", SINGLE_ROW);

        return true; // if success to create
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if (ALLROWS != uriMatcher.match(uri)) {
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

        // Reads the bare Page table with the caller's projection, selection and order, and no
        // grouping.
        return database.query(
                "Page",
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

        if (ALLROWS != uriMatcher.match(uri)) {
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

        // Returns the number of Page rows changed.
        return database.update("Page", values, selection, selectionArgs);
    }
}
