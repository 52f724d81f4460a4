/*
 * Declares the PageCaptureLocation table and exposes it as a content provider by giving
 * TableProvider its table name, URI matcher and MIME types. onCreate fills the static authority,
 * URI and type fields and registers the table and table/# patterns. Until then the inherited
 * methods reject every URI.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class PageCaptureLocationProvider extends TableProvider {

    public static final String[] columns = { "id", "latitude",
            "longitude", "accuracy", "pageId" };
    /**
     * Each row refers to a Page row through pageId. When SQLite foreign key enforcement is on,
     * deleting that Page also deletes its capture locations.
     */
    public static final String createTableSql = String.format("CREATE TABLE %s(" + "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            + "%s DOUBLE NOT NULL, " + "%s DOUBLE NOT NULL, " + "%s DOUBLE NOT NULL, " + "%s INTEGER NOT NULL, "
            + "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE" + ")", "PageCaptureLocation",
            "id", "latitude", "longitude",
            "accuracy", "pageId", "pageId",
            "Page", "id");

    public static String packageName = "";
    public static String AUTHORITY = "";
    public static Uri CONTENT_URI = null;
    public static String TYPE_DIR = "";
    public static String TYPE_ITEM = "";

    private static final int ALLROWS = 1;
    private static final int SINGLE_ROW = 2;

    /**
     * Holds no patterns until onCreate runs, and TableProvider reads it through getUriMatcher for
     * every call.
     */
    private static final UriMatcher uriMatcher;

    static {
        // Content URI matching
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    /**
     * Replaces the base onCreate, which returns false. It has to register the codes 1 and 2 that
     * the inherited methods test for.
     */
    @Override
    public boolean onCreate() {

        packageName = getContext().getPackageName();

        AUTHORITY = packageName + ".provider." + PageCaptureLocationProvider.class.getSimpleName();

        CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/PageCaptureLocation");

        TYPE_DIR = "vnd.android.cursor.dir/" + packageName + "PageCaptureLocation";
        TYPE_ITEM = "vnd.android.cursor.item/" + packageName + "PageCaptureLocation";

        // Regist content URI to matcher
        uriMatcher.addURI(AUTHORITY, "PageCaptureLocation", ALLROWS);
        uriMatcher.addURI(AUTHORITY, "PageCaptureLocation/#", SINGLE_ROW);

        return true; // if success to create
    }

    @Override
    protected final String getTableName() {
        // Used as-is in the SQL for every insert, update, delete and query.
        return "PageCaptureLocation";
    }

    @Override
    protected final UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    protected final String getTypeDir() {
        return TYPE_DIR;
    }

    @Override
    protected final String getTypeItem() {
        return TYPE_ITEM;
    }

}
