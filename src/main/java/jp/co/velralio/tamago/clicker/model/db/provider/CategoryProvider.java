/*
 * Exposes the Category table, with columns id, name and ord, through content URIs whose authority
 * is built from the app's package name. onCreate must run first: it fills the static authority,
 * URI and MIME fields and registers both URI patterns in the shared matcher, and until then those
 * fields hold empty strings or null. Query, insert, update and delete accept only the bare
 * collection URI, open the database through ClickerDatabase and hand the caller's selection,
 * arguments and sort straight to SQLite; the numeric-id pattern is recognised only by getType.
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

public class CategoryProvider extends ContentProvider {
	public static String packageName = "";
	public static String authority = "";

	public static Uri contentUri = null;

	// MIME type definitions
	public static String cursorDirType = "";
	public static String cursorItemType = "";
	
	/**
	 * Column list offered to callers; query itself does not apply it and uses whatever columns the
	 * caller passes.
	 */
	public static final String[] projection = new String[] {
		"id", "name", "ord" 
	};
	
	// URI types
	private static final int CATEGORIES = 1;
	private static final int CATEGORIES_ID = 2;
	/**
	 * Static, so the patterns added in onCreate are shared by every instance of this provider
	 * class.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Only the collection URI passes, so rows are chosen by the where clause alone; an id URI
		// such as .../Category/5 throws IllegalArgumentException here.
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
			break;
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

		SQLiteDatabase db = null;
		ClickerDatabase database = ClickerDatabase.getInstance();
		// A failure to open the database is rethrown as a new SQLiteException that carries only
		// the original message, not its cause.
		try {
			db = database.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}

		// Returns the number of rows removed; a null where clause deletes every row.
		return db.delete("Category", where, whereArgs);
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
			type = cursorDirType;
			break;
		case CATEGORIES_ID:
			type = cursorItemType;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != CATEGORIES) {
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

		// A constraint failure is replaced by an exception with a fixed message, so the original
		// SQLite detail is not passed on.
		try {
			id = db.insertOrThrow("Category", "", values);
		} catch (SQLiteConstraintException e) {
			throw new SQLiteConstraintException(
					"Insert failed due to foreign key constraints.");
		}

		if (id > -1) {
			return ContentUris.appendId(uri.buildUpon(), id).build();
		} else
			return null;
	}

	@Override
	public boolean onCreate() {
		packageName = getContext().getPackageName();
		
		// With package com.example this yields authority com.example.provider.CategoryProvider;
		// incoming URIs only match when their authority equals this string.
		authority = packageName + ".provider."
				+ CategoryProvider.class.getSimpleName();
		contentUri = Uri.parse("content://" + authority + "/"
				+ "Category");
		// Package and table names are joined with no separator, e.g.
		// vnd.android.cursor.dir/com.exampleCategory.
		cursorDirType = "vnd.android.cursor.dir/" + packageName
				+ "Category";
		cursorItemType = "vnd.android.cursor.item/" + packageName
				+ "Category";

		// The # wildcard matches one numeric path segment, so .../Category/12 maps to
		// CATEGORIES_ID.
		uriMatcher.addURI(authority, "Category", CATEGORIES);
		uriMatcher.addURI(authority, "Category" + "/#",
				CATEGORIES_ID);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where,
			String[] whereArgs, String sort) {
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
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

		// Reads from the readable database; null columns return every column of Category.
		return db.query("Category", columns, where, whereArgs, null, null,
				sort);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		switch (uriMatcher.match(uri)) {
		case CATEGORIES:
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

		// Returns the count of rows changed; a null where clause updates every row.
		return db.update("Category", values, where, whereArgs);
	}
}
