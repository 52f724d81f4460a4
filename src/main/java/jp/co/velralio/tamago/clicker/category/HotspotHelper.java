/*
 * Stores hotspots and their links through the hotspot content provider and reads them back by
 * page. saveHotspots writes one row per hotspot and then hands that hotspot's links to LinkDao.
 * loadHotspots queries one page and turns the rows into Hotspot objects through readHotspots.
 * findHotspotId maps a page and order pair back to a row id. The static lastMessage holds the
 * outcome text of the latest save and is read through getLastMessage.
 */
package jp.co.velralio.tamago.clicker.category;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.db.provider.HotspotProvider;

public final class HotspotHelper {

	private static String lastMessage = "";

	public static String getLastMessage() {
		return lastMessage;
	}

	private static void setLastMessage(String s) {
		lastMessage = "HotspotHelper: " + s;
	}

	/**
	 * Returns true only if every hotspot row and every link batch was written. After the first
	 * failure, success stays false: later hotspot rows are still inserted, but their links are
	 * skipped because the LinkDao call is guarded by success.
	 */
	public static boolean saveHotspots(Context context, List<Hotspot> hotspots) {
		boolean success = false;
		lastMessage = "";

		if (context == null || hotspots == null || hotspots.contains(null)) {
			lastMessage = "invalid hotspot params";
			return success;
		}

		success = true;
		for (Hotspot h : hotspots) {
			ContentResolver cr = context.getContentResolver();
			Rect r = h.getRect();
			List<Link> links = h.getLinks();
			ContentValues values = new ContentValues();
			values.put(
					"numOrder", h.getNumOrder());
			// A hotspot without a rect is stored without a rectArea value, and readHotspots later
			// drops such a row.
			if (r != null) {
				// flattenToString writes "left top right bottom", so Rect(1, 2, 201, 202) is
				// stored as "1 2 201 202"; readHotspots turns it back with unflattenFromString.
				values.put("rectArea", r.flattenToString());
			}
			values.put("pageId", h.getPageId());
			values.put("mapBottomTitle", h.getMapBottomTitle());
			values.put("mapLat", h.getMapLat());
			values.put("mapLong", h.getMapLong());
			values.put("mapTopTitle", h.getMapTopTitle());
			values.put("title", h.getTitle());
			values.put("type", h.getType());
			values.put("url", h.getUrl());

			try {
				cr.insert(HotspotProvider.contentUri, values);

			} catch (SQLiteConstraintException e) {
				setLastMessage(e.getMessage());
				success = false;
			} catch (SQLException e) {
				setLastMessage(e.getMessage());
				success = false;
			}

			if (success) {
				success = LinkDao.insertAll(context, links);
				lastMessage = LinkDao.getLastError();
			}
		}
		return success;
	}

	/**
	 * Returns the id of the first matching row, or -1 when the context is null, the query throws
	 * or yields no cursor, no row matches, or the id column is absent.
	 */
	protected static int findHotspotId(Context context, int pageId, int numOrder) {
		int id = -1;
		if (context == null) {
			return id;
		}

		String[] projection = new String[] {
			String.format("t2.%s", "id")
		};

		ContentResolver cr = context.getContentResolver();
		String selection = String.format("t2.%s = ? AND t2.%s = ?",
				"pageId", "numOrder");
		String[] selectionArgs = new String[] {
			String.valueOf(pageId), String.valueOf(numOrder)
		};
		Cursor c = null;
		try {
			c = cr.query(HotspotProvider.contentUri, projection, selection, selectionArgs,
					null);
		} catch (SQLException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}

		if (c == null) {
			return id;
		}
		try {
			if (c.moveToFirst()) {
				int idx = c.getColumnIndex(
						"id");
				if (idx >= 0) {
					id = c.getInt(idx);
				}
			}
		} finally {
			c.close();
		}

		return id;
	}

	/**
	 * Returns null for a null context, a failed query or a page with no rows. The cursor is closed
	 * here because readHotspots leaves it open.
	 */
	public static List<Hotspot> loadHotspots(Context context, int pageId) {
		List<Hotspot> hotspots = null;
		if (context == null) {
			return hotspots;
		}

		ContentResolver cr = context.getContentResolver();

		// Only these three columns are fetched, so loaded hotspots carry order, rect and page but
		// none of the titles, map values, type, url or links that saveHotspots writes.
		String[] projection = new String[] {
				String.format("t2.%s", "pageId"),
				String.format("t2.%s", "numOrder"),
				String.format("t2.%s", "rectArea")
		};
		String selection = String.format("t2.%s=?", "pageId");
		String[] selectionArgs = new String[] {
                    String.valueOf(pageId)
            };
		Cursor c = null;
		try {
			c = cr.query(HotspotProvider.contentUri,
					projection, selection, selectionArgs, null);
		} catch (SQLException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}

		if (c == null) {
			return hotspots;
		}

		hotspots = readHotspots(c);
		c.close();

		return hotspots;
	}

	private static List<Hotspot> readHotspots(Cursor c) {
		List<Hotspot> hotspots = null;
		if (c == null || !c.moveToFirst()) {
			return hotspots;
		}

		hotspots = new ArrayList<Hotspot>();
		while (!c.isAfterLast()) {
				Hotspot h = null;
				if (c != null) {
					int numOrder = -1;
					int pageId = -1;
					String rectArea = null;
					int idx = c.getColumnIndex(
							"numOrder");
					if (idx != -1) {
						numOrder = c.getInt(idx);
					}
					idx = c.getColumnIndex(
							"pageId");
					if (idx != -1) {
						pageId = c.getInt(idx);
					}
					idx = c.getColumnIndex(
							"rectArea");
					if (idx != -1) {
						rectArea = c.getString(idx);
					}

					// -1 doubles as the missing marker, so a row whose stored numOrder or pageId
					// is -1 is skipped too; when rows exist but all are skipped, the result is an
					// empty list rather than null.
					boolean success =
						(numOrder == -1
								|| pageId == -1
								|| rectArea == null) ? false : true;

					if (success) {
						h = new Hotspot(
								numOrder,
								Rect.unflattenFromString(rectArea),
								pageId);
					}
				}
				if (h != null) {
					hotspots.add(h);
				}
				c.moveToNext();
			}

		return hotspots;
	}

}
