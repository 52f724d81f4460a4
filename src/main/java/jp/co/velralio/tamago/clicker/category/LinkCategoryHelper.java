/*
 * Maintains link-to-category rows through the link-category content provider. addLinkToCategory
 * resolves or creates the category through CategoryDao. upsertLinkCategory then either rewrites
 * the link's existing row or inserts a new one, placed after the category's highest ord from
 * getMaxOrder. getLinksByCategoryName and getLinksByCategoryId return the links sorted by ord and
 * converted by readLinks. removeLinkFromCategories deletes by link id, and the static lastMessage
 * carries the latest error text.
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
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkCategoryProvider;

public final class LinkCategoryHelper {

    private static String lastMessage = "";

	private static void setLastMessage(String s) {
        lastMessage = "LinkCategoryHelper: " + s;
    }

	/**
	 * The category lookup or creation and the upsert run inside a transaction on ClickerDatabase's
	 * writable database. The transaction is marked successful only when the category id is
	 * positive and the upsert succeeded, so in every other case endTransaction rolls it back. A
	 * catId of 0 counts as failure just like -1.
	 */
	public static boolean addLinkToCategory(Context context,
				String categoryName,
				Link link) {

	    boolean success = false;

		if (context == null || categoryName == null || link == null) {
			return success;
		}

        SQLiteDatabase db =
            ClickerDatabase.getInstance().getWritableDatabase();
        db.beginTransaction();

		try {
		int catId = CategoryDao.findCategoryId(context, categoryName);

		if (catId == -1) {
			catId = CategoryDao.addCategory(context, categoryName);
		}

		success = (catId > 0) ? true : false;

		if (success) {
		    success = upsertLinkCategory(context, catId, link);
		}

        if (success) {
            try {
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.e(AppConstants.TAG, ex.getLocalizedMessage(), ex);
            }
        }
		} finally {
        // Also reached when a step above throws, so the transaction is always ended.
        try {
            db.endTransaction();
        } catch (SQLiteFullException e) {
            // A failure while ending the transaction makes the result false even when every step
            // before it succeeded.
            success = false;
        } catch (Exception e) {
            success = false;
        }
		}

		return success;
	}

	/**
	 * The new ord is one past the category's current maximum: ords 1, 2, 3 give 4, and a max of 0
	 * from getMaxOrder gives 1. If exactly one row already holds this link id, that row's catId
	 * and ord are rewritten. Otherwise a new row is inserted, so a link already present in several
	 * rows gains one more.
	 */
	private static boolean upsertLinkCategory(Context context,
			int catId, Link link) {

		boolean success = false;
		lastMessage = "";

		if (context == null || link == null) {
			lastMessage = "invalid params";
			return success;
		}

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("linkId",
				link.getLinkId());
		values.put("catId", catId);
		int order = getMaxOrder(context, catId);
		values.put("ord", order + 1);

		try {

			Link foundLink = findLinkById(
					context, link.getLinkId());
			Uri uri = null;
			boolean updated = false;

			if (foundLink != null) {
				String where = String.format("%s=?",
						"linkId");
				String[] whereArgs = new String[] {
					String.valueOf(link.getLinkId())
				};
				int n = cr.update(
						LinkCategoryProvider.contentUri,
						values, where, whereArgs);
				updated = (n == 1) ? true : false;
			} else {
				uri = cr.insert(
						LinkCategoryProvider.contentUri, values);
			}

			// Success needs either a returned insert URI or exactly one updated row; a failed
			// update gets the same insert failure message below.
			success = (uri != null || updated) ? true : false;

			if (!success) {
				lastMessage = "Insert operation failed.";
			}

		} catch (SQLiteConstraintException e) {
			setLastMessage(e.getMessage());
		} catch (SQLException e) {
			setLastMessage(e.getMessage());
		}

		return success;
	}

	/**
	 * Returns the link only when exactly one row matches and that row passes readLinks' support
	 * check; zero or several matches give null.
	 */
	private static Link findLinkById(Context context, int linkId) {
		Link link = null;
		if (context == null) {
			return link;
		}

		ContentResolver cr = context.getContentResolver();

		String[] projection = LinkCategoryProvider.projection;

		String selection = String.format("lc.%s=?",
				"linkId");
		String[] selectionArgs = new String[] {
			String.valueOf(linkId)
		};
		Cursor c = null;
		try {
			c = cr.query(LinkCategoryProvider.contentUri,
					projection, selection, selectionArgs, null);
		} catch (SQLException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}

		if (c == null) {
			return link;
		}

		if (c.getCount() != 1) {
			c.close();
			link = null;
		} else {
			List<Link> links = readLinks(c);
			c.close();
			link = (links == null || links.size() != 1) ? null : links.get(0);
		}
		return link;
	}

	public static List<Link> getLinksByCategoryName(
			Context context, String categoryName) {
		List<Link> links = null;
		if (context == null || categoryName == null) {
			return links;
		}

		// findCategoryId returns -1 for a name it does not find, and that value is passed on
		// unchanged as the id to query.
		int catId = CategoryDao.findCategoryId(context, categoryName);
		links = getLinksByCategoryId(context, catId);
		return links;
	}

    /**
     * Rows are selected by category id and sorted by ord ascending, so links come back in the
     * order they were last added to the category. Returns null for a null context, a failed query,
     * no rows, or rows that are all unsupported. Disable options are attached only after the
     * cursor is closed.
     */
    public static List<Link> getLinksByCategoryId(Context context, int categoryId) {
        List<Link> links = null;
        if (context == null) {
            lastMessage = "invalid params";
            return links;
        }

        ContentResolver cr = context.getContentResolver();

        String[] projection = LinkCategoryProvider.projection;

        String selection = String.format("c.%s=?",
                "id");
        String sortOrder = String.format("lc.%s ASC",
                "ord");
        String[] selectionArgs = new String[] {
                String.valueOf(categoryId)
        };
        Cursor c = null;
        try {
            c = cr.query(LinkCategoryProvider.contentUri,
                    projection, selection, selectionArgs, sortOrder);
        } catch (SQLException e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        }

        if (c != null) {
            links = readLinks(c);
            c.close();
            LinkDao.attachDisableOptions(context, links);
        }

        return links;
    }


	/**
	 * Each row yields a Link from LinkDao, and the category name read from the same row becomes
	 * that link's note. Unsupported links are dropped, an empty result becomes null, and the
	 * cursor is left open for the caller.
	 */
	private static List<Link> readLinks(Cursor c) {
		List<Link> links = null;
		if (c == null || !c.moveToFirst()) {
			return links;
		}

		links = new ArrayList<Link>();
		while (!c.isAfterLast()) {
			Link link = LinkDao.readLink(c);
			String note = CategoryDao.getCategoryName(c);
			if (Link.isSupported(link)) {
			    if (link != null) {
	                links.add(link);
	                if (note != null) {
	                    link.setNote(note);
	                }
			    }
			}
			c.moveToNext();
		}

		links = (links.size() == 0) ? null : links;

		return links;
	}

	/**
	 * MAX(ord) is aliased back to ord so that the column can be found by name. Returns 0 when the
	 * context is null, the query throws, or the column is not found.
	 */
	private static int getMaxOrder(Context context, int catId) {
		int max = 0;

		if (context == null) {
			return max;
		}

		ContentResolver cr = context.getContentResolver();

		String[] projection = new String[] {
			String.format("MAX(lc.%s) AS %s",
					"ord",
					"ord")
		};
		String selection = String.format("lc.%s=?",
				"catId");
		String[] selectionArgs = new String[] {
			String.valueOf(catId)
		};
		Cursor c = null;
		try {
			c = cr.query(LinkCategoryProvider.contentUri,
					projection, selection, selectionArgs, null);
		} catch (SQLException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}

		if (c == null) {
			return max;
		}

		try {
			if (c.moveToFirst()) {
				int idx = c.getColumnIndex(
						"ord");
				if (idx >= 0) {
					max = c.getInt(idx);
				}
			}
		} finally {
			c.close();
		}

		return max;
	}

	// Returns "" when exactly one row is deleted, otherwise the error message.
	public static String removeLinkFromCategories(Context context,
			Link link) {
		boolean success = false;
		lastMessage = "";

		if (context == null || link == null) {
			lastMessage = "invalid params";
			return lastMessage;
		}

		ContentResolver cr = context.getContentResolver();
		int n = 0;
		try {
			String where = String.format("%s=?",
					"linkId");
			String[] whereArgs = new String[] {
				String.valueOf(link.getLinkId())
			};
			// The where clause matches on link id alone, so rows in every category are deleted; a
			// link held by two categories loses both rows yet is reported as a failure.
			n = cr.delete(LinkCategoryProvider.contentUri,
					where, whereArgs);
		} catch (SQLException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
			lastMessage = e.getMessage();
		}

		// Zero or several deleted rows both count as failure and overwrite any exception message
		// set above.
		success = (n == 1) ? true : false;

		if (!success) {
			lastMessage = "Delete operation failed.";
		}

		return lastMessage;
	}

}
