/*
 * Lets callers read hotspot rows together with their page's data, while writes touch only the
 * Hotspot table. onCreate must run before use: it sets the static authority, URI and MIME fields
 * and registers the URI patterns. Query joins Page (alias t1) to Hotspot (alias t2) on the page id
 * and, unless the caller names columns, returns a fixed aliased column set. Insert, update and
 * delete take the caller's values and where clause straight to the Hotspot table, and all four
 * operations accept only the collection URI.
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
 * ContentProvider for Hotspot table, queried joined with Page table.
 * 
 */
public class HotspotProvider extends ContentProvider {

	// AUTHORITY values.
	public static String packageName = "";
	public static String authority = "";

	// Content URIs
	public static Uri contentUri = null;

	// MIME type definitions
	public static String cursorDirType = "";
	public static String cursorItemType = "";
	
	// Columns returned by query
	private static final String[] projection = new String[] {
		String.format("t1.%s AS %s", "id", "id"),
		String.format("t1.%s AS %s", "docName", "docName"),
		String.format("t1.%s AS %s", "pageTitle", "pageTitle"),
		String.format("t1.%s AS %s", "serverPageId", "serverPageId"),
		String.format("t1.%s AS %s", "thumbnailImage", "thumbnailImage"),
		String.format("t1.%s AS %s", "recogPointX", "recogPointX"),
		String.format("t1.%s AS %s", "recogPointY", "recogPointY"),
		String.format("t2.%s AS %s", "numOrder", "numOrder"),
		String.format("t2.%s AS %s", "pageId", "pageId"),
		String.format("t2.%s AS %s", "rectArea", "rectArea")
	};
	
	// URI types
	private static final int GROUP = 1;
	private static final int GROUP_ID = 2;
	/**
	 * Shared by all instances; patterns are added in onCreate.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Id URIs are rejected; delete selects rows only through where and whereArgs.
		switch (uriMatcher.match(uri)) {
		case GROUP:
			break;
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

		SQLiteDatabase db = null;
		ClickerDatabase database = ClickerDatabase.getInstance();
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}

		// Runs against Hotspot alone, not the join, so the where clause must name Hotspot columns
		// without the t1/t2 aliases.
		return db.delete("Hotspot", where, whereArgs);
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case GROUP:
			type = cursorDirType;
			break;
		case GROUP_ID:
			type = cursorItemType;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the collection URI accepts inserts; an id URI throws IllegalArgumentException.
		if (uriMatcher.match(uri) != GROUP) {
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

		long id = 0;
		SQLiteDatabase db = null;
		ClickerDatabase database = ClickerDatabase.getInstance();
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}

		try {
			// Writes to Hotspot only; constraint failures are rethrown with a fixed message.
			id = db.insertOrThrow("Hotspot", "", values);
		} catch (SQLiteConstraintException e) {
			throw new SQLiteConstraintException(
					"Insert failed due to foreign key constraints.");
		}

		// Returns the caller's URI with the new id appended, e.g. .../Hotspot/15.
		if (id > -1) {
			return ContentUris.appendId(uri.buildUpon(), id).build();
		} else
			return null;
	}

	@Override
	public boolean onCreate() {
		packageName = getContext().getPackageName();
		// Package com.example gives authority com.example.provider.HotspotProvider.
		authority = packageName + ".provider."
				+ HotspotProvider.class.getSimpleName();
		contentUri = Uri.parse("content://" + authority + "/"
				+ "Hotspot");
		cursorDirType = "vnd.android.cursor.dir/" + packageName
				+ "Hotspot";
		cursorItemType = "vnd.android.cursor.item/" + packageName
				+ "Hotspot";

		// The # pattern maps .../Hotspot/8 to GROUP_ID, which only getType accepts.
		uriMatcher.addURI(authority, "Hotspot", GROUP);
		uriMatcher.addURI(authority, "Hotspot" + "/#",
				GROUP_ID);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where,
			String[] whereArgs, String sort) {
		
		// If caller does not specify columns in query, we will return
		// all specified columns in the projection below.
		String[] cols = projection;
		
		// User has specified columns in query, respect that.
		if (columns != null) {
			// Caller columns replace the defaults entirely and need the t1/t2 aliases wherever a
			// name would be ambiguous across the two tables.
			cols = columns;
		}
		
		switch (uriMatcher.match(uri)) {
		case GROUP:
			break;
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

		SQLiteDatabase db = null;
		ClickerDatabase database = ClickerDatabase.getInstance();
		try {
			db = database.getReadableDatabase();
		} catch (SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}
		
		// INNER JOIN keeps only hotspots whose pageId matches a Page id; a hotspot with no
		// matching page is not returned. Caller where and sort text must use the same aliases,
		// e.g. t2.pageId = ?.
		String tableJoin = String.format("%s t1 " +
				"INNER JOIN %s t2 ON t1.%s = t2.%s ", 
				"Page", "Hotspot", "id", "pageId");

		return db.query(tableJoin,
				cols, where, whereArgs, null, null, sort);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		switch (uriMatcher.match(uri)) {
		case GROUP:
			break;
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

		SQLiteDatabase db = null;
		ClickerDatabase database = ClickerDatabase.getInstance();
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}

		// Updates Hotspot rows directly and returns the count; a null where clause updates them
		// all.
		return db.update("Hotspot", values, where, whereArgs);
	}

	
}
