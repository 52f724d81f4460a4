/*
 * Stores links through the content provider and reads them back for a page, along with their
 * category, location and disable options. insertAll calls insert for each link. insert writes the
 * link row, takes the new id from the returned URI, then stores the link's disable options and
 * near info under that id through LinkDisableOptionDao and NearInfoDao. findByPageId turns each
 * cursor row into a Link with readLink, adds the category and near info read from the same row,
 * then lets attachDisableOptions fill in options per link. Errors are not thrown but kept in the
 * static lastError string.
 */
package jp.co.velralio.tamago.clicker.category;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.LinkType;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkProvider;

public final class LinkDao {

    /**
     * Holds the message from the latest insert path and is shared by all callers; insert may
     * overwrite it with the messages of the disable option and near info DAOs.
     */
    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * The "LinkHelper: " prefix is added only for provider exceptions; the "invalid params"
     * messages are stored without it.
     */
    private static void setErrorMessage(String msg) {
        lastError = "LinkHelper: " + msg;
    }

    /**
     * Returns true only when every link was stored. A null context or list gives "invalid params"
     * and false, while an empty list gives true.
     */
    public static boolean insertAll(Context context, List<Link> links) {
        lastError = "";
        boolean result = false;
        if (context != null && links != null) {
            result = true;
            for (Link link : links) {
                // Because && short-circuits, once one insert returns false the remaining links are
                // never inserted; with three links where the second fails, the third is skipped.
                result = result && LinkDao.insert(context, link);
            }
        } else {
            lastError = "invalid params";
        }
        return result;
    }

    private static boolean insert(Context context, Link link) {
        lastError = "";
        boolean result = false;
        if (context != null && link != null) {
            ContentResolver cr = context.getContentResolver();

            ContentValues contentValues = new ContentValues();

            contentValues.put("url", link.getTemplate());
            // A null link type leaves the linkType column out of the insert, whereas readLink
            // needs a non-negative ordinal in that column to build a Link.
            if (link.getLinkType() != null) {
                contentValues.put("linkType", link.getLinkType().ordinal());
            }
            contentValues.put("titleDesc", link.getUrl());
            contentValues.put("makerIcon", link.getData());
            contentValues.put("serverLinkId", link.getLabel());
            // The row stores a hotspot id found from the link's page id and order, not the page id
            // itself.
            contentValues.put("hotspotId", HotspotHelper.findHotspotId(context, link.getPageId(), link.getNumOrder()));

            Uri uri = null;
            try {
                uri = cr.insert(LinkProvider.CONTENT_URI, contentValues);
                result = true;
            } catch (SQLiteConstraintException e) {
                result = false;
                setErrorMessage(e.getMessage());
            } catch (SQLException e) {
                result = false;
                setErrorMessage(e.getMessage());
            }
            if (result && uri != null) {
                // The provider must return a URI whose last segment is the new numeric row id, or
                // parseInt throws NumberFormatException; this id is the key for the child rows
                // written next.
                int linkId = Integer.parseInt(uri.getLastPathSegment());
                if (link.getDisableOptions() != null) {
                    LinkDisableOptionDao.insertAll(context, linkId, link.getDisableOptions());
                    // This replaces lastError with the disable option DAO's message, and the near
                    // info step below appends to it, so lastError can be non-empty even after a
                    // successful insert.
                    lastError = LinkDisableOptionDao.getLastError();
                }
                if (link.getNearInfo() != null) {
                    NearInfoDao.insert(context, linkId, link.getNearInfo());
                    lastError += "\n" + NearInfoDao.getLastError();
                }
            }
        } else {
            lastError = "invalid params";
        }
        return result;
    }

    /**
     * Returns null when the context is null, the query throws or gives no cursor, or the cursor
     * has no rows. If rows exist but none pass Link.isSupported, the result is an empty list.
     */
    public static List<Link> findByPageId(final Context context, final int pageId) {
        List<Link> result = null;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            String[] projection = LinkProvider.projection;
            // The "h." prefix must match a table alias in the provider's query for the link URI.
            String selection = String.format("h.%s=?", "pageId");
            String[] selectionArgs = { String.valueOf(pageId) };
            Cursor c = null;
            try {
                c = cr.query(LinkProvider.CONTENT_URI, projection, selection, selectionArgs, null);
            } catch (SQLException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }

            if (c != null) {
                if (c != null) {
                    if (c.moveToFirst()) {
                        result = new ArrayList<Link>();
                        while (!c.isAfterLast()) {
                            // Link, category and near info all come from the current row, so the
                            // provider's projection must include every column these readers look
                            // up.
                            Link link = readLink(c);
                            String category = CategoryDao.getCategoryName(c);
                            NearInfo nearInfo = NearInfoDao.readNearInfo(c);
                            if (Link.isSupported(link)) {
                                if (category != null) {
                                    link.setNote(category);
                                }
                                if (nearInfo != null) {
                                    link.setNearInfo(nearInfo);
                                }

                                result.add(link);
                            }
                            c.moveToNext();
                        }
                    }
                }
                c.close();

                // Runs after the cursor is closed because it issues its own queries per link; a
                // null result is passed in and left as is.
                attachDisableOptions(context, result);
            }
        }

        return result;
    }

    /**
     * For each link, link-level options take priority. Only when LinkDisableOptionDao finds none
     * (it returns null for no rows) are the page-level options reached through the link's hotspot
     * used, and those may be null too.
     */
    public static void attachDisableOptions(final Context context, final List<Link> links) {
        if (context != null && links != null) {
            for (Link link : links) {
                List<DisableOption> options = LinkDisableOptionDao.findByLinkId(context, link.getLinkId());
                if (options == null) {
                    options = PageDisableOptionDao.findByLinkId(context, link.getLinkId());
                }
                link.setDisableOptions(options);
            }
        }
    }

    /**
     * Returns null for a null cursor, or when any of the six columns is missing or holds a
     * negative value, since each starts at -1 or null.
     */
    public static Link readLink(Cursor cursor) {
        Link result = null;
        if (cursor != null) {
            int index;
            int linkId = -1;
            String url = null;
            String titleDesc = null;
            int linkType = -1;
            int numOrder = -1;
            int pageId = -1;
            index = cursor.getColumnIndex("id");
            if (index != -1) {
                linkId = cursor.getInt(index);
            }

            index = cursor.getColumnIndex("titleDesc");
            if (index != -1) {
                titleDesc = cursor.getString(index);
            }

            index = cursor.getColumnIndex("url");
            if (index != -1) {
                url = cursor.getString(index);
            }

            index = cursor.getColumnIndex("linkType");
            if (index != -1) {
                linkType = cursor.getInt(index);
            }

            index = cursor.getColumnIndex("numOrder");
            if (index != -1) {
                numOrder = cursor.getInt(index);
            }

            index = cursor.getColumnIndex("pageId");
            if (index != -1) {
                pageId = cursor.getInt(index);
            }

            boolean allRequired = linkId >= 0 && titleDesc != null && url != null && linkType >= 0 && numOrder >= 0
                    && pageId >= 0;

            if (allRequired) {
                // linkType is the enum ordinal written by insert, so a stored 2 maps to the third
                // constant; a value at or above LinkType.values().length throws
                // ArrayIndexOutOfBoundsException.
                LinkType type = LinkType.values()[linkType];
                result = new Link(linkId, titleDesc, type, url, numOrder, pageId);
            }
        }

        return result;
    }
}
