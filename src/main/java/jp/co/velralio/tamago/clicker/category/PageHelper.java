/*
 * Stores and reads Page rows through the page content provider, and wraps each save in a
 * transaction on the shared clicker database. savePage looks up stored pages with the same server
 * page id and updates the one whose revision matches; otherwise it inserts a new row. It then
 * rewrites the dependent disable-option and capture-location rows (and hotspots on insert) and
 * records the page in history before committing. Status text builds up in the static lastMessage,
 * which savePage and isDatabaseConsistent clear when they start, so callers read getLastMessage
 * right after the call. Reads go through readPages and readPage, which build Page objects from
 * whatever columns the cursor holds.
 */
package jp.co.velralio.tamago.clicker.category;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.DebugLogger;

/**
 * The PageHelper is a facade to page database operations.
 */
public final class PageHelper {
	/** The last status message. */
	private static String lastMessage = "";
	

	/**
	 * The field is static, so this returns whatever the most recent call left, whichever caller
	 * made it.
	 */
	public static String getLastMessage() {
		return lastMessage;
	}

	/**
	 * Sets the last message.
	 * 
	 * @param message
	 *            the new last message
	 */
	private static void recordError(String message) {
       	// Replaces rather than appends to the message and adds the class name; for example "boom"
       	// becomes "PageHelper: boom".
       	lastMessage = "PageHelper"+  ": " + message;
	}

	
	/**
	 * Save page.
	 * 
	 * @param context
	 *            the context
	 * @param page
	 *            the page
	 * @return true, if successful
	 */

	public static boolean savePage(Context context, Page page) {
		// Clearing first keeps a message from an earlier call from being reported for this save.
		lastMessage = "";
		if (context == null || page == null) {
			lastMessage = "invalid input page";
			return false;
		}

		Uri result = null;
		// Get database object.
		SQLiteDatabase db = ClickerDatabase.getInstance().getWritableDatabase();

		// Start transaction.
		db.beginTransaction();

		// Starts true and each dependent step can turn it false; only a true value at the end
		// marks the transaction successful, so a false leaves endTransaction to roll back.
		boolean success = true;
		try {
		ContentResolver resolver = context.getContentResolver();

		// Insert page.
		ContentValues values = null;
		
		List<Page> existingPages = null;
		// Without a server page id no lookup is made, existingPages stays null, and the page is
		// always inserted as a new row.
		if  (page.getServerPageId()!=null)
		existingPages = loadPagesByServerId(
				context, page.getServerPageId());
		
		// The same values serve both update and insert; getPoint() must be non-null or this throws
		// before anything is written.
		values = new ContentValues();
		values.put("serverPageId", page.getServerPageId());
		values.put("docName", page.getName());
		values.put("pageTitle", page.getPageTitle());
		values.put("thumbnailImage", page.getPreview());
		values.put("recogPointX", page.getPoint().x);
		values.put("recogPointY", page.getPoint().y);
		values.put("revision", page.getRevision());
		values.put("date", page.getDate());
		values.put("doctype", page.getDocType());
		values.put("documentName", page.getDocumentName());
		values.put("editor", page.getEditor());
		values.put("hash", page.getHash());
		values.put("height", page.getHeight());
		values.put("imagescale", page.getImageScale());
		values.put("pageNo", page.getPageNo());
		values.put("pages", page.getPages());
		values.put("printdoc", page.getPrintDoc());
		values.put("printdocTitle", page.getPrintDocTitle());
		values.put("version", page.getVersion());
		values.put("width", page.getWidth());
		values.put("mimeType", page.getMimeType());
		values.put("gpsSettingFlag", page.isGpsEnabled());
		
		// The update path needs a stored page with the same server id and exactly the same
		// revision string; a stored "3" and an incoming "4" fall to the insert branch and add a
		// second row.
		if ( existingPages !=null && containsRevision(existingPages, page.getRevision())) {
			Page update = findRevision(existingPages, page.getRevision());
			// Copies the stored row id onto the caller's page, so the disable options and capture
			// location below are keyed by the existing row.
			page.setId(update.getId());
	
			String whereClause = String.format("%s=?",
					"id");
			String[] whereArgs = { String.valueOf(update.getId()) };
	
			int affectedRows = 0;
			
    		// An SQLException here is only logged; affectedRows stays 0 and the else branch
    		// reports the failure.
    		try {
    			affectedRows = resolver.update(PageProvider.CONTENT_URI, values,
					whereClause, whereArgs);
    		} catch (SQLException ex) {
    			Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
    		}
    		// Exactly one changed row counts as success; zero or several fail the save.
    		if (affectedRows == 1) {
    			// Cached bitmaps are dropped once the row, including its thumbnailImage column,
    			// has changed.
    			AppUtils.clearBitmapCache(context);
    			
    			// New disable options are inserted only after the old ones are deleted; a failed
    			// delete keeps the old rows and leaves success unchanged.
    			boolean deleteDisableOptionStatus = PageDisableOptionDao.deleteByPageId(context, update.getId());
    			if(deleteDisableOptionStatus ){
	    			//Inserting latest Disable Option
	    			PageDisableOptionDao.insertAll(
	    					context, page.getId(), page.getDisableOptions());
    			}
    			
    			// The DAO error text is appended even when it is empty, so the message can gain a
    			// bare newline.
    			lastMessage += "\n" + PageDisableOptionDao.getLastError();
    			
    			//Page Capture Location
    			boolean deleteCaptureLocationRecordStatus = PageCaptureLocationDao.deleteByPageId(context, update.getId());
    			// Unlike disable options, a failed capture-location delete fails the whole save.
    			success = deleteCaptureLocationRecordStatus;
    			
    			if(deleteCaptureLocationRecordStatus){
    				//Insert into PageCaptureLocation if Location is enabled
    				if(page.getCaptureLocation() != null) {
	    				// The insert's own outcome does not change success; only its error text is
	    				// appended.
	    				PageCaptureLocationDao.insert(
	    						context, page.getId(), page.getCaptureLocation());
						lastMessage += "\n" + PageCaptureLocationDao.getLastError();
    				}
    			}
    		} else {
    			success = false;
    			lastMessage = "Update operation failed.";
    		}
    		
		} else {
    		try {
    			result = resolver.insert(PageProvider.CONTENT_URI, values);
    		} catch (SQLiteConstraintException ex) {
    			recordError(ex.getMessage());
    		} catch (SQLException ex) {
    			recordError(ex.getMessage());
    		}
    		// The provider's Uri ends with the new row id; for example a Uri ending in /42 gives
    		// page id 42.
    		if (result != null) {
    			int pageId = Integer.parseInt(result.getLastPathSegment());
    			page.setId(pageId);
    			// The hotspot result becomes the save result, and its message replaces
    			// lastMessage, discarding earlier text.
    			success = HotspotHelper.saveHotspots(context, page.getHotspots());
    			lastMessage = HotspotHelper.getLastMessage();
    			
    			if(page.getDisableOptions() != null){
    				PageDisableOptionDao.insertAll(
    						context, pageId, page.getDisableOptions());
    				lastMessage += "\n" + PageDisableOptionDao.getLastError();
    			}
    			//Insert into PageCaptureLocation if Location is enabled
    			if(page.getCaptureLocation() != null){
    				PageCaptureLocationDao.insert(
    						context, pageId, page.getCaptureLocation());
    				lastMessage += "\n" + PageCaptureLocationDao.getLastError();
    			}
    		} else {
    			// Any provider exception text recorded by recordError above is overwritten here.
    			lastMessage = "Insert operation failed.";
    			success = false;
    		}
    	}

		// Save recent record.
		if (success) {
			// History is recorded only after the page rows succeeded, and a failed history record
			// fails the whole save.
			success = HistoryManager.recordPage(context, page);
		}

		// Finish transaction.
		if (success) {
			try {
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
			}
		}
		} finally {
		// A failing commit, for example a full disk, turns a successful save into a failure. An
		// exception thrown by the steps above still ends (rolls back) the transaction here.
		try {
			db.endTransaction();
		} catch (SQLiteFullException ex) {
			success = false;
		} catch (Exception e) {
			success = false;
		}
		}

		if (success) {
			DebugLogger.getInstance().log("RVS", "Saving to DB succeeded.");
		} else {
			DebugLogger.getInstance().log("RVS",
					"Error in parsing. Performing rollback.");
		}
		return success;
	}
	
	/**
	 * Returns true if any stored revision equals the given one, and false for a null or empty
	 * list; each stored revision must be non-null.
	 */
	private static boolean containsRevision(List<Page> items, String revision) {
		boolean found = false;
		if (items != null) {
			for (Page tmp : items) {
				if (tmp.getRevision().equals(revision)) {
					found = true;
				}
			}
		}
		return found;
	}
	

	/**
	 * Returns null when context is null, when no row has the id, when the column is absent, or
	 * when the query throws, which is only logged.
	 */
	public static String getDocName(Context context, int id) {
		String result = null;
		if (context == null) {
			return result;
		}
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] { "docName" };
		String selection = String.format("%s = ?", "id");
		String[] selectionarguments = new String[] { String.valueOf(id) };
		Cursor cursor = null;
		try {
			cursor = resolver.query(PageProvider.CONTENT_URI, 
					projection, selection, selectionarguments, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int colIndex = cursor.getColumnIndex("docName");

						if (colIndex >= 0) {
							result = cursor.getString(colIndex);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException ex) {
			Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
		}
		return result;
	}
	
	public static String getFormattedDocName(Context context, int pageId) {
		if (context == null) {
			return null;
		}   		
		// The stored name first goes through localized-text selection, then only the text after
		// the "|" separator is kept.
		return AppUtils.substringAfter(AppUtils.pickLocalizedText(getDocName(context, pageId)), "|");
	}
	
	/**
	 * If several rows share the revision, the last one wins; savePage calls this only after
	 * containsRevision has found a match, so the result is non-null there.
	 */
	private static Page findRevision(List<Page> items, String revision) {
		Page found = null;
		if (items != null) {
			for (Page tmp : items) {
				if (tmp.getRevision().equals(revision)) {
					found = tmp;
				}
			}
		}
		return found;
	}
	
	/**
	 * Load a Page from a provider.
	 * 
	 * @param context
	 *            the context
	 * @param id
	 *            the identifier
	 * @return the page
	 */
	public static Page loadPage(Context context, int id) {
		Page result = null;
		if (context == null) {
			return result;
		}
		ContentResolver resolver = context.getContentResolver();
		String selection = String.format("%s=?", "id");
		String[] selectionArgs = new String[] { String.valueOf(id) };
		Cursor cursor = null;
		try {
			cursor = resolver.query(PageProvider.CONTENT_URI, PageProvider.columns, selection,
					selectionArgs, null);
		} catch (SQLException ex) {
			Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
		}
		List<Page> pages = null;
		if (cursor != null) {
			pages = readPages(cursor);
			cursor.close();
		}
		// Only a single matching row yields a page; no rows (readPages returns null) or several
		// leave the result null. Disable options and capture location are then attached from their
		// own tables.
		if (pages != null && pages.size() == 1) {
			result = pages.get(0);

			result.setDisableOptions(PageDisableOptionDao.findByPageId(context, id));
			
			//Fetch Page Capture Location info for page
			result.setCaptureLocation(PageCaptureLocationDao.findByPageId(context, id));
		}
		return result;
	}


	/**
	 * The projection holds only the columns savePage needs to match revisions, so these pages keep
	 * readPage defaults for the thumbnail (null) and the GPS flag (false). No match returns null,
	 * not an empty list.
	 */
	public static List<Page> loadPagesByServerId(Context context, String noteId) {
		List<Page> result = null;
		if (context == null || noteId == null) {
			return result;
		}

		ContentResolver resolver = context.getContentResolver();
		String selection = String.format("%s=?",
				"serverPageId");
		String[] selectionArgs = new String[] { noteId };
		String[] projection = new String[] { "id", "docName",
				"pageTitle", "serverPageId", "recogPointX",
				"recogPointY", "width", "revision", };

		Cursor cursor = null;
		try {
			cursor = resolver.query(PageProvider.CONTENT_URI, projection, selection,
					selectionArgs, null);
		} catch (SQLException ex) {
			Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
		}

		if (cursor != null) {
			result = readPages(cursor);
			cursor.close();
		}
		return result;
	}
	
	
	/**
	 * Checks if the database is consistent, deleting orphan pages.
	 * 
	 * @param context the context
	 * @return true, if is database consistent
	 */
	public static boolean isDatabaseConsistent(Context context) {
		int orphanPages = 0;
		int deleted = 0;
		boolean result = false;
		lastMessage = "";
		if(context != null){
			orphanPages = countOrphanPages(context);
			if (orphanPages > 0) { // Delete orphan pages
				deleted = deleteOrphanPages(context);
			}
			// A count of -1 means the count failed. With no orphans nothing is deleted and 0 == 0
			// passes; 3 orphans with 3 deleted passes, 3 with 2 deleted fails.
			result = (orphanPages >= 0 && deleted >= 0
					&& orphanPages == deleted);
		}
		return result;
	}
	
	
	/**
	 * Count number of orphan pages.
	 *
	 * @param context the context
	 * @return Number of orphan pages
	 */
	private static int countOrphanPages(Context context) {
		// Stays -1 when the count can't be read, which isDatabaseConsistent treats as
		// inconsistent.
		int result = -1;
		if (context == null) {
			return result;
		}
		
		// COUNT(id) is aliased to "id" so the column lookup below finds the count under that name.
		String[] projection = new String[] { 
				String.format("COUNT(%s) AS %s", "id", "id") };
		ContentResolver resolver = context.getContentResolver();

		// Pages that are neither recent items nor linked through hotspots.
		String selection = String.format("%s AND %s",
				String.format("NOT EXISTS ("
						+ "     SELECT 1 FROM %s ri"
						+ "     WHERE %s.%s = ri.%s"
						+ " )",
						"RecentItem",
						"Page",
						"id",
						"pageId"),
						
				String.format("NOT EXISTS ("
						+ "    SELECT 1 FROM %s lc"
						+ "     JOIN %s l"
						+ "       ON lc.%s = l.%s"
						+ "     JOIN %s h"
						+ "      ON l.%s = h.%s"
						+ "     WHERE %s.%s = h.%s"
						+ " )",
						"LinkCategory",
						"Link",
						"linkId", "id",
						"Hotspot",
						"hotspotId", "id", "Page", 
						"id", "pageId"));

		Cursor cursor = null;
		try {
			cursor = resolver.query(PageProvider.CONTENT_URI, projection, selection,
					null, null);
		} catch (SQLException ex) {
			Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
		}

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {

					int colIndex = cursor
							.getColumnIndex("id");
					if (colIndex < 0) {
						result = -1;
					} else {
						result =  cursor.getInt(colIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		
		return result;
	}
	
	
	/**
	 * Deletes orphan pages.
	 * 
	 * @param context
	 *            the context
	 * @return Number of deleted pages
	 */
	private static int deleteOrphanPages(Context context) {
		// Stays -1 if the delete throws; otherwise it is the number of rows the provider removed.
		int result = -1;
		if (context == null) {
			return result;
		}
				
		ContentResolver resolver = context.getContentResolver();

		// Pages that are neither recent items nor linked through hotspots.
		String selection = String.format("%s AND %s",
				String.format("NOT EXISTS ("
						+ "     SELECT 1 FROM %s ri"
						+ "     WHERE %s.%s = ri.%s"
						+ " )",
						"RecentItem",
						"Page",
						"id",
						"pageId"),
						
				String.format("NOT EXISTS ("
						+ "    SELECT 1 FROM %s lc"
						+ "     JOIN %s l"
						+ "       ON lc.%s = l.%s"
						+ "     JOIN %s h"
						+ "      ON l.%s = h.%s"
						+ "     WHERE %s.%s = h.%s"
						+ " )",
						"LinkCategory",
						"Link",
						"linkId", "id",
						"Hotspot",
						"hotspotId", "id", "Page", 
						"id", "pageId"));
		

		// Send delete query to provider.
		try {
			result = resolver.delete(PageProvider.CONTENT_URI,
					selection, null);
		} catch (SQLException ex) {
			Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
		}

		return  result;
	}
	
	/**
	 * Read a list of pages from the given cursor.
	 * 
	 * @param cursor
	 *            the cursor
	 * @return the list of pages
	 */
	private static List<Page> readPages(Cursor cursor) {
		// Starts from the first row whatever the cursor's position, and returns null rather than
		// an empty list when there are no rows, which callers read as nothing found.
		if (cursor == null) {
			return null;
		}
		// Check if cursor has data.
		if (cursor.moveToFirst()) {
			List<Page> items = new ArrayList<Page>();
			while (!cursor.isAfterLast()) {
				items.add(readPage(cursor));
				// Moving cursor to next position.
				cursor.moveToNext();
			}
			return items;
		} else {
			return null;
		}
	}
	
	/**
	 * Read a Page from the given cursor.
	 * 
	 * @param cursor
	 *            the cursor
	 * @return the page
	 */
	private static Page readPage(Cursor cursor) {	
		if (cursor == null) {
			return null;
		}
		
		Page result = null;
		
		// -1 marks a missing id column; such a row yields null, and readPages still adds that null
		// to its list.
		int id = -1;	
		
		int colIndex;
		String name = AppConstants.DEFAULT_STRING;
		String pageTitle = AppConstants.DEFAULT_STRING;
		String revision = AppConstants.DEFAULT_STRING;
		String serverPageId = AppConstants.DEFAULT_STRING;

		byte[] logo = null;
		double lx = -1.0;
		double ly = -1.0;
		String widthOfPic = AppConstants.DEFAULT_STRING;
		boolean isGPSOptionEnabled = false;
		
		//Read the page id.
		colIndex = cursor.getColumnIndex("id");
		if (colIndex != -1) {
			id = cursor.getInt(colIndex);
		}
		//Read the page name.
		colIndex = cursor.getColumnIndex("docName");
		if (colIndex != -1) {
			name = cursor.getString(colIndex);
		}
		//Read the page title.
		colIndex = cursor.getColumnIndex("pageTitle");
		if (colIndex != -1) {
			pageTitle = cursor.getString(colIndex);
		}
		//Read the server page id.
		colIndex = cursor.getColumnIndex("serverPageId");
		if (colIndex != -1) {
			serverPageId = cursor.getString(colIndex);
		}
		//Read the thumbnail image.
		colIndex = cursor.getColumnIndex("thumbnailImage");
		if (colIndex != -1) {
			logo = cursor.getBlob(colIndex);
		}
		//Read the recog x.
		colIndex = cursor.getColumnIndex("recogPointX");
		if (colIndex != -1) {
			lx = cursor.getDouble(colIndex);
		}
		//Read the recog y.
		colIndex = cursor.getColumnIndex("recogPointY");
		if (colIndex != -1) {
			ly = cursor.getDouble(colIndex);
		}
		//Read the revision.
		colIndex = cursor.getColumnIndex("revision");
		if (colIndex != -1) {
			revision = cursor.getString(colIndex);
		} else {
			// Only a missing revision column gives "0"; a present column with a NULL value yields
			// null.
			revision = "0";
		}

		//Read the page width.
		colIndex = cursor.getColumnIndex("width");
		if (colIndex != -1) {
			widthOfPic = cursor.getString(colIndex);
		}
		
		//Read the User Disabled GPS Flag
		colIndex = cursor.getColumnIndex("gpsSettingFlag");
		if (colIndex != -1) {
			// Only a stored 1 means GPS is enabled; 0, other values or a missing column give
			// false.
			isGPSOptionEnabled = (cursor.getInt(colIndex) == 1);
		}
		
		if (id != -1) {
			// Columns absent from the projection keep their defaults, for example -1.0 for both
			// recog point coordinates.
			result = new Page(id, name, pageTitle,serverPageId, logo, lx, ly, widthOfPic);
			result.setRevision(revision);
			result.setGpsEnabled(isGPSOptionEnabled);
		}
		return result;
	}
	
}
