/*
 * Owns the single SQLite helper for the clicker database file at schema version 2. open creates
 * the helper once, stores the upgrade listener, then opens and closes a writable database. That
 * open makes the platform run onCreate for a new file, or onUpgrade for a version 1 file, before
 * any other use. onUpgrade tells the listener first, and onOpen turns on foreign keys so the
 * cascading deletes declared in onCreate apply. migrateLegacySettings is separate: a stored
 * preference flag limits it to one run per install, and it may load sample data.
 */
package jp.co.velralio.tamago.clicker.category;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.db.provider.NearInfoProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Clicker SQLiteOpenHelper class to manage database creation and version management.
 *
 */
public final class ClickerDatabase extends SQLiteOpenHelper {

	/**
	 * Set only by open. getInstance returns null until open has run once, and later calls to open
	 * reuse this object.
	 */
	private static ClickerDatabase instance;
    /**
     * Called by onUpgrade before the schema changes. open replaces it on every call, and
     * clearListener drops it.
     */
    private UpgradeListener listener;

    /**
	 * Return ClickerDatabase instance.
	 */
	public static ClickerDatabase getInstance() {
        return instance;
    }
	/**
	 * Return Database schema version.
	 */
	public static int getSchemaVersion() {
	    // Kept equal to the version passed to the superclass constructor below, which decides
	    // whether onCreate or onUpgrade runs.
	    return 2;
	}
	
	private ClickerDatabase(Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, "ClickerV2.sqlite", null, 2);
	}

	/**
     * Creates the helper instance if needed and checks that the database can be opened.
     * @param context
     * @param listener
     * @return true if open operation succeeds.
	 */
	public static boolean open(Context context, UpgradeListener listener) {
	    if (instance == null) {
            instance = new ClickerDatabase(context);
	    }
	    // The listener is stored before the database is opened, so an upgrade triggered by the
	    // next line can already reach it.
	    instance.listener = listener;
	    
	    // Opening for writing is what runs onCreate or onUpgrade. The handle is closed straight
	    // away because the call only checks that the file can be opened.
	    SQLiteDatabase db = instance.getWritableDatabase();
	    if (db == null) {
	        return false;
	    }
	    db.close();
	    return true;
	}
	
	/**
	 * Deletes the database file.
	 */
	public static void deleteDatabaseFile(Context context) {
	    context.deleteDatabase("ClickerV2.sqlite");
	}
	
	/**
	 * On the first run, loads the sample data if the bundled settings ask for it.
	 */
    public static void migrateLegacySettings(Context context) {
        final String populateKey = "PopulateInitialDBData";
        final String prevRunKey = "prefs_prev_run";

        SharedPreferences prefs = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install, or one whose preferences were cleared, takes the
        // first-run branch.
        boolean prevRun = prefs.getBoolean(prevRunKey, false);
        
        if (!prevRun) {
            boolean populateInitialDBData = false;

            // Read the zclicker_settings resource
            String json = (String) AppUtils.readRawResource(context, "zclicker_settings");
            try {
                // A missing or empty resource leaves populateInitialDBData false, and no sample
                // page is loaded.
                if (json != null && json.length() > 0) {
                    JSONTokener jTokener = new JSONTokener(json);
                    // A top-level value that is not a JSON object throws ClassCastException here.
                    // A missing or non-boolean key throws JSONException on the next line. Both are
                    // only logged.
                    JSONObject jsonObject = (JSONObject) jTokener.nextValue();
                    populateInitialDBData = jsonObject.getBoolean(populateKey);
                }
            } catch (JSONException e) {
                Log.e(AppConstants.TAG, String.format("%s is missing (expected in SDK build)", populateKey), e);
            } catch (ClassCastException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
            
            if (populateInitialDBData) {
                new SampleDataLoader(context).saveSamplePage();
            }

            // Written whatever the outcome above, so the settings are read and sample data
            // considered only once. commit writes synchronously.
            prefs.edit().putBoolean(prevRunKey, true).commit();
        }

    }

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(String.format("CREATE TABLE %s (%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s BLOB NOT NULL, %s DOUBLE, %s DOUBLE, %s VARCHAR DEFAULT 0,%s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR);",
                "Page", "id", "docName", "serverPageId", "pageTitle", "thumbnailImage", "recogPointX", "recogPointY",
                "revision", "date", "doctype", "documentName", "editor", "hash", "height", "imagescale", "pageNo",
                "pages", "printdoc", "printdocTitle", "version", "width", "mimeType"));
        db.execSQL(String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER NOT NULL, FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                "RecentItem", "id", "pageId", "lastCaptureDate", "pageId", "Page", "id"));
        db.execSQL(String.format("CREATE INDEX %s ON %s(%s)", "RecentItem_FKIndex1", "RecentItem", "pageId"));
        db.execSQL(String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s VARCHAR NOT NULL, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                "Hotspot", "id", "pageId", "numOrder", "rectArea", "mapBottomTitle", "mapLat", "mapLong", "mapTopTitle",
                "title", "type", "url", "pageId", "Page", "id"));
        db.execSQL(String.format("CREATE INDEX %s ON %s(%s, %s)", "Hotspot_FKIndex1", "Hotspot", "pageId",
                "numOrder"));
        db.execSQL(String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s VARCHAR NOT NULL, %s BLOB DEFAULT NULL, %s VARCHAR, FOREIGN KEY(%s) REFERENCES %s(%s)ON DELETE CASCADE)",
                "Link", "id", "url", "linkType", "hotspotId", "titleDesc", "makerIcon", "serverLinkId", "hotspotId",
                "Hotspot", "id"));
        db.execSQL(String.format("CREATE INDEX %s ON %s(%s)", "Link_FKIndex1", "Link", "hotspotId"));
        db.execSQL(String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s INTEGER NOT NULL, CONSTRAINT %s UNIQUE (%s) )",
                "Category", "id", "name", "ord", "Category_uc", "name"));
        
        // Seeds one Category row with an empty name and order 1. The unique constraint on name
        // means a second row with that name would be rejected.
        ContentValues cv = new ContentValues();
        cv.put("name", "");
        cv.put("ord", 1);
        db.insertOrThrow("Category", "", cv);
        
        db.execSQL(String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, CONSTRAINT %s UNIQUE (%s, %s), FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE, FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                "LinkCategory", "id", "linkId", "catId", "ord", "LinkCategory_uc", "linkId", "catId", "linkId", "Link",
                "id", "catId", "Category", "id"));
        db.execSQL(String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s VARCHAR, %s INTEGER NOT NULL, FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                "PageDisableOption", "id", "disableType", "option", "pageId", "pageId", "Page", "id"));
        db.execSQL(String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s VARCHAR, %s INTEGER NOT NULL, FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)",
                "LinkDisableOption", "id", "disableType", "option", "linkId", "linkId", "Link", "id"));
        // These three statements are the same ones the version 1 upgrade runs, so a new database
        // and an upgraded one end with the same tables and the GPS column.
        db.execSQL(PageCaptureLocationProvider.createTableSql);
        db.execSQL(NearInfoProvider.createTableSql);
        db.execSQL(PageProvider.addGpsColumnSql);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    if (listener != null) {
            // Called before any statement below, even when oldVersion needs no change.
            listener.onBeforeUpgrade();
        }
	    
	    // Only a version 1 database is migrated; any other old version passes through with the
	    // schema untouched.
	    if (oldVersion == 1) {
	        db.execSQL(PageCaptureLocationProvider.createTableSql);
	        db.execSQL(NearInfoProvider.createTableSql);
	        db.execSQL(PageProvider.addGpsColumnSql);
	    }
	}
	
	public final void clearListener() {
	    listener = null;
	}
	
	@Override
	public final void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
		    // SQLite keeps foreign keys off per connection, so without this the ON DELETE CASCADE
		    // clauses in onCreate would not delete child rows. A read-only handle skips it.
		    db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
}
