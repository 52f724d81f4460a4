/*
 * Serves the Link table through Android's content provider interface, with reads drawn from a join
 * of Hotspot, Link, LinkCategory, Category and NearInfo. onCreate builds the authority, content
 * URI and MIME types from the package name, stores them in static fields and registers the two URI
 * patterns. Every other method first checks the URI against that matcher, so none of them works
 * until onCreate has run. Insert, update and delete act on the Link table alone through a writable
 * database, while query takes a readable one and returns the joined rows.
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
 * Linker related data access provider(content provider mechanism on android)
 */
public class LinkProvider extends ContentProvider {

    /**
     * These statics stay empty or null until onCreate fills them, and every instance shares them,
     * so CONTENT_URI cannot be used before the provider has been created.
     */
    public static String packageName = "";
    public static String AUTHORITY = "";
    public static Uri CONTENT_URI = null;
    public static String TYPE_DIR = "";
    public static String TYPE_ITEM = "";

    /**
     * Match codes registered with the UriMatcher in onCreate. delete, insert, query and update
     * accept only ALLROWS, while getType also answers SINGLE_ROW.
     */
    private static final int ALLROWS = 1;
    private static final int SINGLE_ROW = 2;

    /* All linker projection */
    public static final String projection[] = {
        String.format("l.%s", "id"),
        String.format("l.%s", "url"),
        String.format("l.%s", "linkType"),
        String.format("l.%s", "titleDesc"),
        String.format("l.%s", "makerIcon"),
        String.format("lc.%s", "ord"),
        String.format("h.%s", "pageId"),
        String.format("h.%s", "numOrder"),
        String.format("c.%s", "name"),
        String.format("ni.%s", "latitude"),
        String.format("ni.%s", "longitude"),
        String.format("ni.%s", "radius")
    };

    /**
     * Starts with a NO_MATCH root and no patterns, so match returns NO_MATCH for every URI until
     * onCreate registers Link and Link/#.
     */
    private static final UriMatcher uriMatcher;

    static {
        // Content URI matching
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Only the table URI passes this check, and a Link/# URI throws here too. Rows are chosen
        // only by selection and selectionArgs, never by an id in the path.
        if (ALLROWS != uriMatcher.match(uri)) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }

        ClickerDatabase linkerDatabase = ClickerDatabase.getInstance();
        SQLiteDatabase database = null;
        try {
            database = linkerDatabase.getWritableDatabase();
        }
        catch (SQLiteException e) {
            // Rethrows as a new SQLiteException that carries only the original message, so the
            // original exception is not attached as its cause.
            throw new SQLiteException(e.getMessage());
        }

        // Deletes from the Link table itself, not from the join used by query, so selection names
        // Link's own columns without the l. alias. Returns the number of rows removed.
        return database.delete("Link", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {

        String type = null;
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
            // insertOrThrow raises an exception when the insert fails. Any constraint failure,
            // whether from a foreign key or another constraint, is replaced by a new exception
            // with a fixed message.
            rowID = database.insertOrThrow("Link", "", values);
        }
        catch  (SQLiteConstraintException e) {
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }

        Uri result = null;
        // The new row id is appended to the incoming URI, so .../Link with row 7 gives .../Link/7.
        // When rowID is not above -1, null is returned.
        if (-1 < rowID) {
            result = ContentUris.appendId(uri.buildUpon(), rowID).build();
        }

        return result;
    }

    @Override
    public boolean onCreate() {

        // Fills the shared static fields. The authority is the package name followed by .provider.
        // and the simple class name, and the content URI adds the path /Link to it.
        packageName = getContext().getPackageName();

        AUTHORITY = packageName + ".provider." + LinkProvider.class.getSimpleName();

        CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Link");

        TYPE_DIR = "vnd.android.cursor.dir/" + packageName + "Link";
        TYPE_ITEM = "vnd.android.cursor.item/" + packageName + "Link";

        // Regist content URI to matcher
        uriMatcher.addURI(AUTHORITY, "Link",     ALLROWS);
        // The # wildcard matches one numeric path segment, so Link/7 maps to SINGLE_ROW and
        // Link/abc matches nothing.
        uriMatcher.addURI(AUTHORITY, "Link/#", SINGLE_ROW);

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

        // Hotspot is inner-joined, so a link with no matching Hotspot row is left out. The LEFT
        // JOINs keep a link that has no category or NearInfo row and fill those columns with
        // nulls. A link with several LinkCategory rows appears once for each of them. The aliases
        // h, l, lc, c and ni are the prefixes used in the static projection.
        String tables = String.format("%s h JOIN %s l ON (h.%s = l.%s) LEFT JOIN %s lc ON (l.%s = lc.%s) LEFT JOIN %s c ON (lc.%s = c.%s) LEFT JOIN %s ni ON (l.%s = ni.%s) ",
                "Hotspot",
                "Link", "id", "hotspotId",
                "LinkCategory", "id", "linkId",
                "Category", "catId", "id",
                "NearInfo", "id", "linkId"
                );

        // The projection parameter shadows the static field of the same name, so the static array
        // is used only when a caller passes it. A null projection selects every column of all the
        // joined tables.
        return database.query(tables, projection, selection, selectionArgs, null, null, sortOrder);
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

        // Updates Link alone, choosing rows by selection, and returns the number of rows changed.
        return database.update("Link", values, selection, selectionArgs);
    }
}
