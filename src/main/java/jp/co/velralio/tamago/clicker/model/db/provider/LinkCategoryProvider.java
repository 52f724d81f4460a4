/*
 * Serves link rows with their categories by reading a four-table join, while writes change only
 * the LinkCategory table. onCreate sets the static authority, URI and MIME fields and registers
 * the URI patterns, so those fields are empty or null until it runs. Query walks Hotspot to Link
 * to LinkCategory to Category and passes the caller's columns, where, arguments and sort through
 * unchanged; insert, update and delete act on LinkCategory with the caller's values and where
 * clause.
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
 * ContentProvider for LinkCategory table, queried joined with Hotspot, Link
 * and Category tables.
 * 
 */
public class LinkCategoryProvider extends ContentProvider {
	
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
		String.format("l.%s", "id"),
		String.format("l.%s", "url"),
		String.format("l.%s", "linkType"),
		String.format("l.%s", "titleDesc"),
		String.format("l.%s", "makerIcon"),
		String.format("lc.%s", "ord"),
		String.format("h.%s", "pageId"),
		String.format("h.%s", "numOrder"),
		String.format("c.%s", "name")
	};
	
	// URI types
	private static final int GROUP = 1;
	private static final int GROUP_ID = 2;
	/**
	 * Static matcher shared by all instances of this class.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Only the collection URI is accepted; id URIs throw IllegalArgumentException.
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

		// Deletes from LinkCategory alone, so the where clause must use its unaliased column
		// names.
		return db.delete("LinkCategory", where, whereArgs);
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
			// Constraint failures are rethrown with a fixed message, not the SQLite text.
			id = db.insertOrThrow("LinkCategory", "", values);
		} catch (SQLiteConstraintException e) {
			throw new SQLiteConstraintException(
					"Insert failed due to foreign key constraints.");
		}

		// On success the row id is appended, e.g. .../LinkCategory/4.
		if (id > -1) {
			return ContentUris.appendId(uri.buildUpon(), id).build();
		} else
			return null;
	}

	@Override
	public boolean onCreate() {
		packageName = getContext().getPackageName();
		// With package com.example this gives authority com.example.provider.LinkCategoryProvider.
		authority = packageName + ".provider."
				+ LinkCategoryProvider.class.getSimpleName();
		contentUri = Uri.parse("content://" + authority + "/"
				+ "LinkCategory");
		cursorDirType = "vnd.android.cursor.dir/" + packageName
				+ "LinkCategory";
		cursorItemType = "vnd.android.cursor.item/" + packageName
				+ "LinkCategory";

		// Registers collection and numeric-id paths; only getType recognises the id form.
		uriMatcher.addURI(authority, "LinkCategory", GROUP);
		uriMatcher.addURI(authority, "LinkCategory" + "/#",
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
		
		// Hotspot h joins Link l on l.hotspotId, then LinkCategory lc on lc.linkId, then Category
		// c on lc.catId. Each join is inner, so a link appears once per LinkCategory row and links
		// with no category are left out.
		String tableJoin = String.format("%s h JOIN %s l ON (h.%s = l.%s) JOIN %s lc ON (l.%s = lc.%s) " +
				"JOIN %s c ON (lc.%s = c.%s) ", 
				"Hotspot", "Link", "id", "hotspotId", 
				"LinkCategory", "id", "linkId", 
				"Category", "catId", "id");

		// Assume values for columns, arguments, etc, as whatever the caller wants.
		return db.query(tableJoin,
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

		// Changes LinkCategory rows directly and returns the count; a null where clause updates
		// every row.
		return db.update("LinkCategory", values, where, whereArgs);
	}
	
}
