/*
 * Declares the NearInfo table and exposes it as a content provider by giving TableProvider its
 * table name, URI matcher and MIME types. onCreate fills the static authority, URI and type fields
 * and registers the NearInfo and NearInfo/# patterns. Until then the inherited methods reject
 * every URI.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class NearInfoProvider extends TableProvider {

    public static final String[] columns = { "id", "latitude", "longitude",
                                               "radius", "linkId" };
    /**
     * Each row refers to a Link row through linkId. When SQLite foreign key enforcement is on,
     * deleting that Link also deletes its NearInfo rows.
     */
    public static final String createTableSql = String.format("CREATE TABLE %s("
            + "%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            + "%s DOUBLE NOT NULL, "
            + "%s DOUBLE NOT NULL, "
            + "%s DOUBLE NOT NULL, "
            + "%s INTEGER NOT NULL, "
            + "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE" + ")",
            "NearInfo", "id", "latitude",
            "longitude", "radius", "linkId", "linkId",
            "Link", "id"
            );
    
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

        AUTHORITY = packageName + ".provider." + NearInfoProvider.class.getSimpleName();

        CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/NearInfo");

        TYPE_DIR = "vnd.android.cursor.dir/" + packageName + "NearInfo";
        TYPE_ITEM = "vnd.android.cursor.item/" + packageName + "NearInfo";

        // Regist content URI to matcher
        uriMatcher.addURI(AUTHORITY, "NearInfo",     ALLROWS);
        uriMatcher.addURI(AUTHORITY, "NearInfo/#", SINGLE_ROW);

        return true; // if success to create
    }

    @Override
    protected final String getTableName() {
        // Used as-is in the SQL for every insert, update, delete and query.
        return "NearInfo";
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
