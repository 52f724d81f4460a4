/*
 * Serves the PageDisableOption table as a content provider, reading it joined with Page so each
 * option row also carries its page's docName. onCreate fills the static authority, URI and MIME
 * type fields and registers the URI patterns, and each method then checks incoming URIs against
 * them. Writes go to PageDisableOption alone through a writable database, while reads use a
 * readable one.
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

public class PageDisableOptionProvider extends ContentProvider {

    /**
     * These statics stay empty or null until onCreate runs, and every instance shares them.
     */
    public static String packageName = "";
    public static String AUTHORITY = "";
    public static Uri CONTENT_URI = null;
    public static String TYPE_DIR = "";
    public static String TYPE_ITEM = "";

    private static final int ALLROWS = 1;
    private static final int SINGLE_ROW = 2;

    /* All page disable projection */
    public static final String projection[] = {
        String.format("pdo.%s", "id"),
        String.format("pdo.%s", "option"),
        String.format("pdo.%s", "disableType"),
        String.format("p.%s", "docName")
    };

    /**
     * An inner join on pdo.pageId = p.id, so an option whose pageId has no Page row is left out of
     * query results. The aliases pdo and p match the prefixes in projection.
     */
    public static final String joinQuery = String.format("%s pdo JOIN %s p ON pdo.%s = p.%s",
            "PageDisableOption",
            "Page",
            "pageId",
            "id"
            );

    /**
     * Returns NO_MATCH for every URI until onCreate adds the two patterns.
     */
    private static final UriMatcher uriMatcher;

    static {
        // Content URI matching
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Only the whole-table URI is accepted, so a PageDisableOption/# URI throws. Rows are
        // chosen only by selection.
        if (ALLROWS != uriMatcher.match(uri)) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }

        ClickerDatabase linkerDatabase = ClickerDatabase.getInstance();
        SQLiteDatabase database = null;
        try {
            database = linkerDatabase.getWritableDatabase();
        }
        catch (SQLiteException e) {
            // Rethrows with the original message only, without attaching the original exception as
            // its cause.
            throw new SQLiteException(e.getMessage());
        }

        // Acts on the bare table, not on joinQuery, so selection uses unprefixed column names.
        // Returns the count of deleted rows.
        return database.delete("PageDisableOption", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {

        String type = null;
        // Code 1 gives the dir type and code 2 the item type, for example
        // vnd.android.cursor.item/com.examplePageDisableOption.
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
            // Any SQLiteConstraintException is replaced by a new one with a fixed foreign-key
            // message, whatever constraint actually failed.
            rowID = database.insertOrThrow("PageDisableOption", "", values);
        }
        catch  (SQLiteConstraintException e) {
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }

        Uri result = null;
        // Builds the row URI, so .../PageDisableOption with id 3 gives .../PageDisableOption/3.
        if (-1 < rowID) {
            result = ContentUris.appendId(uri.buildUpon(), rowID).build();
        }

        return result;
    }

    @Override
    public boolean onCreate() {

        // Sets every static field from the package name, which is why code reading CONTENT_URI
        // needs this provider to have been created first.
        packageName = getContext().getPackageName();

        AUTHORITY = packageName + ".provider." + PageDisableOptionProvider.class.getSimpleName();

        CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/PageDisableOption");

        TYPE_DIR = "vnd.android.cursor.dir/" + packageName + "PageDisableOption";
        TYPE_ITEM = "vnd.android.cursor.item/" + packageName + "PageDisableOption";

        // Regist content URI to matcher
        uriMatcher.addURI(AUTHORITY, "PageDisableOption",     ALLROWS);
        // # accepts only a numeric segment.
        uriMatcher.addURI(AUTHORITY, "PageDisableOption/#", SINGLE_ROW);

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

        // joinQuery is passed as the table argument, so the statement reads SELECT projection FROM
        // the join WHERE selection ORDER BY sortOrder. The projection parameter shadows the static
        // array, and a null projection returns the columns of both tables.
        return database.query(joinQuery, projection, selection, selectionArgs, null, null, sortOrder);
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

        // Updates only PageDisableOption rows and returns how many changed.
        return database.update("PageDisableOption", values, selection, selectionArgs);
    }
}
