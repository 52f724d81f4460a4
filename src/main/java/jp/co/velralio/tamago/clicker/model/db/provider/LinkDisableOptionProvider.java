/*
 * Serves link-disable options alongside the document name of the page they belong to, reading
 * through a join and writing only the LinkDisableOption table. The join text is a constant built
 * when the class loads, while authority, URI and MIME fields stay empty or null until onCreate
 * runs and registers the URI patterns. Query, insert, update and delete accept only the collection
 * URI and forward the caller's values, columns, where clause and sort to SQLite unchanged.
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

public class LinkDisableOptionProvider extends ContentProvider {
	
	// AUTHORITY values
	public static String packageName = "";
	public static String authority = "";

	// Content URIs
	public static Uri contentUri = null;

	// MIME type definitions
	public static String cursorDirType = "";
	public static String cursorItemType = "";
	
	// Columns of the joined tables for callers of query
	public static final String[] projection = new String[] {
		String.format("ldo.%s", "id"),
		String.format("ldo.%s", "option"),
		String.format("ldo.%s", "disableType"),
		String.format("p.%s", "docName")
	};
	
	/**
	 * Built at class load, so it can be read before onCreate runs. The chain goes from
	 * LinkDisableOption ldo through Link l and Hotspot h to Page p; inner joins drop any option
	 * whose link, hotspot or page is absent.
	 */
	public static final String joinClause = String.format("%s ldo JOIN %s l ON (ldo.%s = l.%s) " +
			"JOIN %s h ON (l.%s = h.%s) " +
			"JOIN %s p ON (h.%s = p.%s)", 
			"LinkDisableOption", 
			"Link", "linkId", "id",
			"Hotspot", "hotspotId", "id",
			"Page", "pageId", "id");
	
	// URI types
	private static final int GROUP = 1;
	private static final int GROUP_ID = 2;
	/**
	 * Static and shared by all instances; onCreate fills it.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Id URIs are rejected; rows are chosen by the where clause.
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

		// Deletes act on LinkDisableOption alone, not the join, so where must use unaliased column
		// names.
		return db.delete("LinkDisableOption", 
				where, whereArgs);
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
			// Constraint failures are rethrown with a fixed message.
			id = db.insertOrThrow("LinkDisableOption",
					"", values);
		} catch (SQLiteConstraintException e) {
			throw new SQLiteConstraintException(
					"Insert failed due to foreign key constraints.");
		}

		// Appends the new id to the caller's URI, e.g. .../LinkDisableOption/9.
		if (id > -1) {
			return ContentUris.appendId(uri.buildUpon(), id).build();
		} else
			return null;
	}

	@Override
	public boolean onCreate() {
		packageName = getContext().getPackageName();
		// Package com.example yields authority com.example.provider.LinkDisableOptionProvider.
		authority = packageName + ".provider."
				+ LinkDisableOptionProvider.class.getSimpleName();
		contentUri = Uri.parse("content://" + authority + "/"
				+ "LinkDisableOption");
		cursorDirType = "vnd.android.cursor.dir/" + packageName
				+ "LinkDisableOption";
		cursorItemType = "vnd.android.cursor.item/" + packageName
				+ "LinkDisableOption";

		// The numeric-id path maps to GROUP_ID, which only getType accepts.
		uriMatcher.addURI(authority, "LinkDisableOption", GROUP);
		uriMatcher.addURI(authority, "LinkDisableOption" + "/#",
				GROUP_ID);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where,
			String[] whereArgs, String sort) {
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

		// Assume values for columns, arguments, etc, as whatever the caller wants.
		return db.query(joinClause,
				columns, where, whereArgs, null, null, sort);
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

		// Returns the count of updated rows; a null where clause updates them all.
		return db.update("LinkDisableOption", values,
				where, whereArgs);
	}
	
}
