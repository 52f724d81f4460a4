/*
 * Models one clickable area of a page and carries it between components as a Parcelable. Its
 * numOrder also serves as its id and is the numOrder its links carry. setPageId keeps the
 * hotspot's page id and every current link's page id equal. The map, title, type and url texts are
 * optional and are set after construction. hasLinks decides whether the hotspot counts as active,
 * from its links' near info and selection.
 */
package jp.co.velralio.tamago.clicker.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Hotspot of a page: its area in page coordinates and its links. The id is the numOrder, which
 * links carry as their numOrder. The links carry the page id as their pageId.
 */
public final class Hotspot implements Parcelable {
    private int numOrder;

    private int pageId;

    private Rect rect;

    /**
     * Never null: it starts empty and is only added to. getLinks hands out this list itself, so a
     * caller's additions change the hotspot.
     */
    private ArrayList<Link> links = new ArrayList<Link>();

    private boolean flagged;

    private String mapBottomTitle;

    private String mapLat;

    private String mapLong;

    private String mapTopTitle;

    private String title;

    private String type;

    private String url;

    public static final Parcelable.Creator<Hotspot> CREATOR = new HotspotCreator();

    /**
     * Constructor
     *
     * @param numOrder order of the hotspot in the page, also its id
     * @param rect area in page coordinates
     * @param links links, copied into a new list
     * @param pageId page id
     */
    public Hotspot(int numOrder, Rect rect, List<Link> links, int pageId) {
        // Only the list is copied; the Link objects are shared with the caller. A null list leaves
        // the hotspot with no links.
        this(numOrder, rect, pageId);
        if (links != null) {
            this.links.addAll(links);
        }
    }

    /**
     * Constructor with an empty link list
     *
     * @param numOrder order of the hotspot in the page, also its id
     * @param rect area in page coordinates
     * @param pageId page id
     */
    public Hotspot(int numOrder, Rect rect, int pageId) {
        this.numOrder = numOrder;
        this.rect = rect;
        this.pageId = pageId;
    }

    public int getId() {
        return numOrder;
    }

    public int getNumOrder() {
        return numOrder;
    }

    public int getPageId() {
        return pageId;
    }

    /**
     * Sets the page id, and sets it as the page id of every link.
     *
     * @param pageId page id
     */
    public void setPageId(int pageId) {
        this.pageId = pageId;
        // Links added after this call keep the page id they were built with.
        for (Link link : links) {
            link.setPageId(pageId);
        }
    }

    public Rect getRect() {
        return rect;
    }

    public Rect getBounds() {
        return rect;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * @return true if a link is shown: one without near info, or one in range of the capture
     */
    public boolean hasLinks() {
        for (Link link : links) {
            // Stops at the first link that has no near info or is selected. Links [near info and
            // not selected, no near info] give true; an empty list gives false.
            if (link.hasNoNearInfo() || link.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public boolean isActive() {
        // Same result as hasLinks.
        return hasLinks();
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getMapBottomTitle() {
        return mapBottomTitle;
    }

    public void setMapBottomTitle(String mapBottomTitle) {
        this.mapBottomTitle = mapBottomTitle;
    }

    public String getMapLat() {
        return mapLat;
    }

    public void setMapLat(String mapLat) {
        this.mapLat = mapLat;
    }

    public String getMapLong() {
        return mapLong;
    }

    public void setMapLong(String mapLong) {
        this.mapLong = mapLong;
    }

    public String getMapTopTitle() {
        return mapTopTitle;
    }

    public void setMapTopTitle(String mapTopTitle) {
        this.mapTopTitle = mapTopTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel != null) {
            // The write order must match the reads in the parcel constructor field for field.
            parcel.writeInt(numOrder);
            parcel.writeInt(pageId);
            parcel.writeParcelable(rect, flags);
            parcel.writeList(links);
            // The boolean goes out as one byte, 1 or 0, and is read back as true only for 1.
            parcel.writeByte((byte) (flagged ? 1 : 0));
            parcel.writeString(mapBottomTitle);
            parcel.writeString(mapLat);
            parcel.writeString(mapLong);
            parcel.writeString(mapTopTitle);
            parcel.writeString(title);
            parcel.writeString(type);
            parcel.writeString(url);
        }
    }

    private Hotspot(Parcel parcel) {
        numOrder = parcel.readInt();
        pageId = parcel.readInt();
        rect = parcel.readParcelable(Rect.class.getClassLoader());
        // Reads into the list already made by the field initializer, appending the parcelled links
        // to it.
        parcel.readList(links, Link.class.getClassLoader());
        flagged = parcel.readByte() == 1;
        mapBottomTitle = parcel.readString();
        mapLat = parcel.readString();
        mapLong = parcel.readString();
        mapTopTitle = parcel.readString();
        title = parcel.readString();
        type = parcel.readString();
        url = parcel.readString();
    }

    Hotspot(Parcel parcel, byte unused) {
        this(parcel);
    }
}
