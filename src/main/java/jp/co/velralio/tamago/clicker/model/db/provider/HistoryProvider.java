/*
 * Exposes the RecentItem table, with columns id, pageId and lastCaptureDate, through content URIs
 * derived from the app's package name. The static authority, content URI, MIME types and matcher
 * patterns are empty or unregistered until onCreate runs, so callers reading contentUri before the
 * provider starts get null. Every data operation accepts only the collection URI, opens the
 * database through ClickerDatabase and forwards the caller's where clause, arguments and sort
 * order to SQLite unchanged.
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
 * ContentProvider for RecentItem table.
 * 
 */
public class HistoryProvider extends ContentProvider {

	// AUTHORITY values.
	public static String packageName = "";
	public static String authority = "";

	// Content URIs
	public static Uri contentUri = null;

	// MIME type definitions
	public static String cursorDirType = "";
	public static String cursorItemType = "";
	
	/**
	 * Offered to callers as a column list; query does not apply it itself.
	 */
	public static final String[] projection = new String[] {
		"id", "pageId", "lastCaptureDate" 
	};
	
	// URI types
	private static final int ITEMS = 1;
	private static final int ITEMS_ID = 2;
	/**
	 * Static and shared across instances; filled only by onCreate.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// An id URI like .../RecentItem/3 is rejected, so deletes are targeted purely through
		// where and whereArgs.
		switch (uriMatcher.match(uri)) {
		case ITEMS:
			break;
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

		SQLiteDatabase db = null;
		ClickerDatabase database = ClickerDatabase.getInstance();
		try {
			// Open failures are rethrown with the message only, dropping the original exception as
			// cause.
			db = database.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}

		// A null where clause removes all RecentItem rows; the return value is the number deleted.
		return db.delete("RecentItem", where, whereArgs);
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case ITEMS:
			type = cursorDirType;
			break;
		case ITEMS_ID:
			type = cursorItemType;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != ITEMS) {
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

		// Constraint violations surface with a fixed message rather than the SQLite text.
		try {
			id = db.insertOrThrow("RecentItem", "", values);
		} catch (SQLiteConstraintException e) {
			throw new SQLiteConstraintException(
					"Insert failed due to foreign key constraints.");
		}

		// Builds the item URI by appending the row id, e.g. .../RecentItem plus id 42 gives
		// .../RecentItem/42.
		if (id > -1) {
			return ContentUris.appendId(uri.buildUpon(), id).build();
		} else
			return null;
	}

	@Override
	public boolean onCreate() {
		packageName = getContext().getPackageName();
		authority = packageName + ".provider."
				+ HistoryProvider.class.getSimpleName();
		contentUri = Uri.parse("content://" + authority + "/"
				+ "RecentItem");
		// No separator sits between package and table, giving e.g.
		// vnd.android.cursor.item/com.exampleRecentItem for the item type.
		cursorDirType = "vnd.android.cursor.dir/" + packageName
				+ "RecentItem";
		cursorItemType = "vnd.android.cursor.item/" + packageName
				+ "RecentItem";

		// Registers the collection path and a numeric-id path; only getType distinguishes the
		// second.
		uriMatcher.addURI(authority, "RecentItem", ITEMS);
		uriMatcher.addURI(authority, "RecentItem" + "/#",
				ITEMS_ID);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where,
			String[] whereArgs, String sort) {
		switch (uriMatcher.match(uri)) {
		case ITEMS:
			break;
		default:
			throw new IllegalArgumentException("Unknown or invalid URL " + uri);
		}

		SQLiteDatabase db = null;
		ClickerDatabase database = ClickerDatabase.getInstance();
		try {
			// Queries use the readable database; passing null columns selects every RecentItem
			// column.
			db = database.getReadableDatabase();
		} catch (SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}

		return db.query("RecentItem", columns, where,
				whereArgs, null, null, sort);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		switch (uriMatcher.match(uri)) {
		case ITEMS:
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

		// Returns the number of updated rows; with a null where clause all rows change.
		return db.update("RecentItem", values, where, whereArgs);
	}

}
