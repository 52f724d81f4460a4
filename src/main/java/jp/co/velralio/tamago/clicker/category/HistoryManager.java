/*
 * Keeps a short list of recently captured pages through the history content provider: one row per
 * page, with its capture time in epoch milliseconds. recordPage routes pages without a server page
 * id to saveHistoryEntry, which inserts or refreshes that page's row. Pages with one go to
 * updatePageHistory, which may move an existing row to the newer page of the same server page.
 * After writes, isHistoryConsistent trims the table to the four latest rows and PageHelper checks
 * the database. Every method writes the shared static lastError, so later steps overwrite earlier
 * messages.
 */
package jp.co.velralio.tamago.clicker.category;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.db.provider.HistoryProvider;

/**
 * Manages the history of captured pages.
 *
 */
public final class HistoryManager {

    /**
     * Shared by all methods. Several reset it to empty on entry, so it holds the message of the
     * most recent step only, and removeHistory returns it.
     */
    private static String lastError = "";
    
    // Insert a history entry for the page, or refresh its capture date if one exists
    private static boolean saveHistoryEntry(Context ctx, int pageId) {
        boolean success = true;
        lastError = "";
        if (ctx == null) {
            lastError = "invalid params";
            return false;
        }
        ContentResolver cr = ctx.getContentResolver();

        if (success) {
            ContentValues values = new ContentValues();
            // Current time in milliseconds since the epoch; readHistory turns it back into a Date.
            long tm = (new Date()).getTime();
            // Returns null both when no row exists and when more than one row has this pageId,
            // since only a single match is read.
            History hr = findHistoryByPageId(ctx, pageId);
            //Check if history already exist
            if (hr == null) {
                values.put("pageId", pageId);
                values.put("lastCaptureDate", tm);
                try {
                    // A null URI from the provider counts as failure, with no message put in
                    // lastError.
                    if (cr.insert(HistoryProvider.contentUri, values) == null) {
                        success = false;
                    }
                } catch (SQLiteConstraintException e) {
                	lastError = e.getMessage();
                    success = false;
                } catch (SQLException e) {
                    lastError = e.getMessage();
                    success = false;
                }
                //Trim old history entries
                if (success) {
                    // Trimming runs only after a new row, since an update here does not change the
                    // row count.
                    success = isHistoryConsistent(ctx);
                }
                if (success) {
                	//Check database consistency
                    success = PageHelper.isDatabaseConsistent(ctx);
                    // Replaces lastError with the helper's message whether the check passed or
                    // not.
                    lastError = PageHelper.getLastMessage();
                }
            } else { //history entry exists
                values.put("lastCaptureDate", tm);
                int affectedRows = 0;
                try {
                    affectedRows = cr.update(HistoryProvider.contentUri, values, "pageId=?", new String[] {
                        String.valueOf(pageId)
                    });
                } catch (SQLException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                    lastError = e.getMessage();
                }
                // Exactly one row must change. Zero rows, as after a caught exception, gives
                // false.
                success = affectedRows == 1;
            }
        }
        return success;
    }


    public static boolean recordPage(Context ctx, Page page) {
        boolean success = true;
        // A null page or context fails without touching the database.
        if (page == null || ctx == null) {
            lastError = "invalid params";
            success = false;
        } else if (page.getServerPageId() != null) {
        	//If note is present, update history page if it exists
        	success = updatePageHistory(ctx, page.getId(), page.getServerPageId(), page.getRevision());
        } else {
        	//If note is null, save history entry
        	success = saveHistoryEntry(ctx, page.getId());
        }

        return success;
    }

    // Update history entry when a page exists
    private static boolean updatePageHistory(Context ctx, int pageId, String serverPageId, String pageRevision) {
        boolean success = true;
        lastError = "";
        if (ctx == null) {
            lastError = "invalid params";
            return false;
        }
        ContentResolver cr = ctx.getContentResolver();

        if (success) {
            ContentValues values = new ContentValues();
            long tm = (new Date()).getTime();
            // All pages sharing the server page id. The loop stops at the first page that has
            // history, whether or not its revision matches.
            List<Page> pagelist = PageHelper.loadPagesByServerId(ctx, serverPageId);
        	// Set only when the first page found with history has the same revision as the one
        	// being recorded.
        	boolean pageExists = false;
        	History hr = null;
            if (pagelist != null) {
            	for (Page page : pagelist) {
                    hr = findHistoryByPageId(ctx, page.getId());
            		if (hr != null) {
                        // Example: pages 7 (revision a) and 9 (revision b) share the server id,
                        // and page 7 has history. Recording revision b stops at page 7 with
                        // pageExists false, so the branch below moves that row to the new pageId.
                        if (page.getRevision().equals(pageRevision)){
                        	pageExists = true;
                        	break;
                        }
            			break;
            		}
            	}
	            //Check if history already exist
	            if (hr == null) {
                    values.put("pageId", pageId);
                    values.put("lastCaptureDate", tm);
                    try {
                        if (cr.insert(HistoryProvider.contentUri, values) != null) {
                            success = true;
                        } else {
                            success = false;
                        }
                    } catch (SQLiteConstraintException e) {
                    	lastError = e.getMessage();
                        success = false;
                    } catch (SQLException e) {
                        lastError = e.getMessage();
                        success = false;
                    }
	            } else if (!pageExists) {
	            	// history exists. Page does not exist with mentioned revision. Update history pageid and capture date
	                values.put("pageId", pageId);
	                values.put("lastCaptureDate", tm);
	                try {
	                	int affectedRows = 0;
	                	// Matched by the row id found above rather than by pageId, since the row
	                	// still points at the older page.
	                	affectedRows = cr.update(HistoryProvider.contentUri, values, "id=?", new String[] {
	                    String.valueOf(hr.getId())
	                	});
	                    success = affectedRows == 1;
	                } catch (SQLException e) {
	                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
	                    lastError = e.getMessage();
	                    success = false;
	                }
	            } else { //history entry and page entry exists
	                values.put("lastCaptureDate", tm);
	                try {
	                	int affectedRows = 0;
	                	// The row is matched by pageId, the page being recorded, not by the id of
	                	// the page on which the loop found history.
	                	affectedRows = cr.update(HistoryProvider.contentUri, values, "pageId=?", new String[] {
	                    String.valueOf(pageId)
	                	});
	                    success = affectedRows == 1;
	                } catch (SQLException e) {
	                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
	                    lastError = e.getMessage();
	                    success = false;
	                }
	            }
            } else {
            	// A null list from PageHelper stops here without any insert or update.
            	lastError = "page does not exist";
                success = false;
            }
            //Trim old history entries
            if (success) {
                // Unlike in saveHistoryEntry, trimming and the consistency check run after every
                // successful branch, updates included.
                success = isHistoryConsistent(ctx);
            }
            if (success) {
            	//Check database consistency
                success = PageHelper.isDatabaseConsistent(ctx);
                lastError = PageHelper.getLastMessage();
            }
        }
        return success;
    }

    /**
     * Trims history to the four most recent rows once there are more than four. Reports whether
     * the number deleted matched the number counted beforehand.
     */
    private static boolean isHistoryConsistent(Context ctx) {
        lastError = "";
        if (ctx == null) {
            lastError = "invalid params";
            return false;
        }
        boolean success = true;
        int numEntries = countHistory(ctx);
        // Example: six rows give countOldHistory 2, and deleteOldHistory must then also return 2,
        // or the result is false. A count of -1 from a failed query is not above four, so trimming
        // is skipped and true is returned.
        if (numEntries > 4) {
            int oldHistoryCount = countOldHistory(ctx);
            int deletedHistoryCount = deleteOldHistory(ctx);
            if (oldHistoryCount < 0 || deletedHistoryCount < 0) {
                success = false;
            } else if (oldHistoryCount != deletedHistoryCount) {
                success = false;
            }
        }
        return success;
    }

    private static int deleteOldHistory(Context ctx) {
        lastError = "";
        // Stays -1 only when the context is null or the delete throws; isHistoryConsistent treats
        // -1 as failure.
        int numDeleted = -1;
        if (ctx == null) {
            lastError = "invalid params";
        } else {
            ContentResolver cr = ctx.getContentResolver();
            // Deletes every row whose id is not among the four newest by lastCaptureDate. The
            // subquery reads the RecentItem table directly, and the limit is passed as the bound
            // argument.
            final String where = String.format(
					"%s NOT IN (     SELECT t2.%s FROM %s t2    ORDER BY %s DESC     LIMIT ? )",
					"id", "id",
					"RecentItem", "lastCaptureDate");
            final String[] args = new String[] {
                "4"
            };

            try {
                numDeleted = cr.delete(HistoryProvider.contentUri, where, args);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }

            if (numDeleted == -1) {
                lastError = "Error deleting old history";
            }
        }
        return numDeleted;
    }

    private static int countOldHistory(Context ctx) {
        int numEntries = -1;
        String count = null;
        Cursor cursor = null;
        if (ctx == null) {
            lastError = "invalid params";
        } else {
            count = String.format("COUNT(%s) AS %s", "id", "COUNT");
            String[] columns = {
                count
            };

            // Uses the same where clause and limit as deleteOldHistory, so the two numbers can be
            // compared.
            final String where = String.format(
					"%s NOT IN (     SELECT t2.%s FROM %s t2    ORDER BY %s DESC     LIMIT ? )",
					"id", "id",
					"RecentItem", "lastCaptureDate");
            final String[] args = new String[] {
                "4"
            };
            ContentResolver cr = ctx.getContentResolver();
            try {
                cursor = cr.query(HistoryProvider.contentUri, columns, where, args, null);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final int no = cursor.getColumnIndex("COUNT");
                        // With no first row or no COUNT column, -1 is returned.
                        numEntries = no < 0 ? -1 : cursor.getInt(no);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return numEntries;
    }

    private static int countHistory(Context ctx) {
        int numEntries = -1;
        String count = null;
        Cursor cursor = null;
        if (ctx == null) {
            lastError = "invalid params";
        } else {
            count = String.format("COUNT(%s) AS %s", "id", "COUNT");
            String[] columns = {
                count
            };

            ContentResolver cr = ctx.getContentResolver();
            try {
                cursor = cr.query(HistoryProvider.contentUri, columns, null, null, null);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
            // Unlike countOldHistory, a null cursor or one with no rows counts as an empty table.
            // Only a null context or a missing column gives -1.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final int no = cursor.getColumnIndex("COUNT");
                        numEntries = no < 0 ? -1 : cursor.getInt(no);
                    } else  {
                    	//Table is empty
                    	numEntries = 0;
                    }
                } finally {
                    cursor.close();
                }
            } else {
                numEntries = 0;
            }
        }
        return numEntries;
    }
    


    /**
     * Returns rows newest first. The result is null, not an empty list, when the context is null,
     * the query fails or there are no rows.
     */
    public static List<History> getHistoryList(Context ctx) {
        List<History> recents = null;
        Cursor cur = null;
        if (ctx == null) {
            lastError = "invalid params";
        } else {
            ContentResolver cr = ctx.getContentResolver();

            try {
                cur = cr.query(HistoryProvider.contentUri, HistoryProvider.projection, null, null,
						"lastCaptureDate DESC");
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
            if (cur == null) {
                return recents;
            }
            try {
                if (cur.moveToFirst()) {
                    recents = new ArrayList<History>();
                    while (!cur.isAfterLast()) {
                        History recent = readHistory(cur);
                        // Rows missing any of the three columns are skipped rather than failing
                        // the whole list.
                        if (recent != null) {
                            recents.add(recent);
                        }
                        cur.moveToNext();
                    }
                }
            } finally {
                cur.close();
            }
        }
        return recents;
    }

    private static History findHistoryByPageId(Context ctx,
                                                  int pageId) {
        History hr = null;
        if (ctx == null) {
        	lastError = "invalid params";
        } else {
	        ContentResolver cr = ctx.getContentResolver();
	        Cursor cur = null;
	        try {
	            cur = cr.query(HistoryProvider.contentUri, HistoryProvider.projection, "pageId=?",
	                           new String[] { String.valueOf(pageId) }, null);
	        } catch (SQLException e) {
	            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
	        }
	        try {
	            // A result with zero or several rows leaves hr null, so callers treat it as no
	            // history and insert.
	            if ((cur != null) && (cur.getCount() == 1)) {
	                if (cur.moveToFirst()) {
		                hr = readHistory(cur);
	                }
	            }
	        } finally {
                if (cur != null) {
                    cur.close();
                }
	        }
        }
        return hr;
    }

    /**
     * Remove the history entry by History entry id
     * @param ctx
     * @param id
     * @return the resulting status message.
     */
    public static String removeHistory(Context ctx, int id) {
        boolean success = true;
        // Ids of zero or below are rejected before any delete, as SQLite autoincrement ids start
        // at 1.
        if ((ctx == null) || (id <= 0)) {
            success = false;
            HistoryManager.lastError = "invalid params";
        }
        if (success) {
            ContentResolver cr = ctx.getContentResolver();
            int affectedRows = 0;
            try {
                affectedRows = cr.delete(HistoryProvider.contentUri, "id=?", new String[] {
                    String.valueOf(id)
                });
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                HistoryManager.lastError = e.getMessage();
            }
            // Only a single deleted row counts. If none matched, lastError becomes the failure
            // text, replacing any exception message.
            success = affectedRows == 1;
            if (success) {
            	//Check database consistency
                PageHelper.isDatabaseConsistent(ctx);
                HistoryManager.lastError = PageHelper.getLastMessage();
            } else {
                HistoryManager.lastError = "Delete operation failed.";
            }
        }
        // The caller gets a message, not a status: the consistency helper's text on success, or
        // the failure or parameter text otherwise.
        return HistoryManager.lastError;
    }
    
    /**
     * Builds a History only when the id, pageId and lastCaptureDate columns are all present;
     * otherwise returns null.
     */
    private static History readHistory(Cursor cur) {
        History hi = null;
        if (cur != null) {
            int cIdx = -1;
            cIdx = cur.getColumnIndex("id");
            if (cIdx >= 0) {
                int id = cur.getInt(cIdx);
                cIdx = cur.getColumnIndex("pageId");
                if (cIdx >= 0) {
                    int pageId = cur.getInt(cIdx);
                    cIdx = cur.getColumnIndex("lastCaptureDate");
                    if (cIdx >= 0) {
						// lastCaptureDate is read as epoch milliseconds, the form both save paths
						// write.
						hi = new History(id, pageId, new Date(cur.getLong(cIdx)));
                    }
                }
            }
        }
        return hi;
    }

}
