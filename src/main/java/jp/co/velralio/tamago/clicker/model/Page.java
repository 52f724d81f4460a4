/*
 * Models one page: its metadata strings, optional preview bytes, a position in page coordinates,
 * its hotspots and disable options, and an optional capture location. The constructors chain
 * toward the full one, which fills unspecified metadata with the default text and never sets a
 * capture location. The position drives findHotspotAt. updateStates reads each hotspot's links
 * together with the capture location to set the flagged and complete states of the hotspots and
 * the page, so it must be rerun after either changes. Identity rests on the id alone, and
 * parceling writes and reads every field in one fixed order that both sides must keep.
 */
package jp.co.velralio.tamago.clicker.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Page holding its hotspots, texts, preview image, position and capture location.
 */
public final class Page implements Parcelable {
    static int count = 0;

    /**
     * Sole basis of equals and hashCode; setId also pushes a new value into every hotspot's page
     * id.
     */
    private int id;

    /**
     * Kept as a double but truncated to int wherever it is used for hit testing or getPoint.
     */
    private double posX;

    private double posY;

    private String name;

    private String pageTitle;

    private String revision;

    private String serverPageId;

    /**
     * Always false after construction; only setGpsEnabled or unparceling changes it.
     */
    private boolean gpsEnabled;

    /**
     * Derived by updateStates, not by any constructor, so it stays false until that runs or a
     * parcel restores it.
     */
    private boolean flagged;

    /**
     * Also derived by updateStates: true only when some hotspot has a near link and no capture
     * location is set.
     */
    private boolean complete;

    private String date;

    private String docType;

    private String documentName;

    private String editor;

    private String hash;

    private String height;

    private String imageScale;

    private String pageNo;

    private String pages;

    private String printDoc;

    private String printDocTitle;

    private String version;

    private String width;

    private String mimeType;

    /**
     * May be null; the parcel format turns an empty array into null on the way back.
     */
    private byte[] preview;

    /**
     * The full constructor overwrites this with its argument, and the shorter constructors pass
     * null, so it can be null until setDisableOptions. After unparceling it is always a non-null
     * list.
     */
    private List<DisableOption> disableOptions = new ArrayList<>();

    /**
     * Non-null after any constructor; only setHotspots can make it null.
     */
    private List<Hotspot> hotspots = new ArrayList<>();

    /**
     * Null after every constructor; its presence decides whether updateStates can mark the page
     * complete.
     */
    private PageCaptureLocation captureLocation;

    /**
     * Used by the framework to unparcel pages; it calls the byte overload of the parcel
     * constructor.
     */
    public static final Parcelable.Creator<Page> CREATOR = new PageCreator();


    /**
     * Constructor with id 1, revision "0" and position (300, 450)
     * 
     * @param name page name
     * @param serverPageId server page id
     * @param overlayImage preview image
     * @param hotspots hotspots list
     * @param width page width
     */
    public Page(
        String name,
        String serverPageId,
        byte[] overlayImage,
        ArrayList<Hotspot> hotspots,
        String width) {
        // Every page built this way gets id 1, so equals treats all of them as the same page until
        // setId assigns a distinct id.
        this(1, name, null, "0", serverPageId,
            overlayImage, 300d, 450d, hotspots, width);
    }

    /**
     * Constructor without hotspots and with revision "0"
     * 
     * @param id page id
     * @param name page name
     * @param pageTitle page title
     * @param serverPageId server page id
     * @param overlayImage preview image
     * @param posX x coordinate
     * @param posY y coordinate
     * @param width page width
     */
    public Page(
        int id,
        String name,
        String pageTitle,
        String serverPageId,
        byte[] overlayImage,
        double posX,
        double posY,
        String width) {
        // Passing null hotspots means the full constructor keeps the initial empty list rather
        // than storing null.
        this(id, name, pageTitle, "0", serverPageId, overlayImage, posX, posY,
            null, width);
    }

    /**
     * Constructor filling the other document attributes with the default text
     * 
     * @param id page id
     * @param name page name
     * @param hotspots hotspots list
     */
    private Page(
        int id,
        String name,
        String pageTitle,
        String revision,
        String serverPageId,
        byte[] overlayImage,
        double posX,
        double posY,
        ArrayList<Hotspot> hotspots,
        String width) {
        // Sends the default text to the twelve metadata fields from date through version and to
        // the MIME type, passes width through, and leaves disableOptions null.
        this(id, name, pageTitle, revision, serverPageId, overlayImage, posX, posY, hotspots,
            AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT,
            AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT,
            AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT,
            AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT, AppConstants.DEFAULT_TEXT,
            width, AppConstants.DEFAULT_TEXT, null);
    }

    /**
     * Constructor setting all fields
     *
     * @param aId page id
     * @param aName page name
     * @param pageTitle page title
     * @param aRevision revision
     * @param aServerPageId server page id
     * @param aOverlayImage preview image
     * @param aPosX x coordinate
     * @param aPosY y coordinate
     * @param hotspots hotspots list, kept empty when null
     * @param date date
     * @param docType document type
     * @param documentName document name
     * @param editor editor
     * @param hash hash
     * @param height height
     * @param imageScale image scale
     * @param pageNo page number
     * @param pages pages
     * @param printDoc print document
     * @param printDocTitle print document title
     * @param version version
     * @param width page width
     * @param mimeType MIME type
     * @param disableOptions disable options
     */
    public Page(
        int aId,
        String aName,
        String pageTitle,
        String aRevision,
        String aServerPageId,
        byte[] aOverlayImage,
        double aPosX,
        double aPosY,
        ArrayList<Hotspot> hotspots,
        String date,
        String docType,
        String documentName,
        String editor,
        String hash,
        String height,
        String imageScale,
        String pageNo,
        String pages,
        String printDoc,
        String printDocTitle,
        String version,
        String width,
        String mimeType,
        List<DisableOption> disableOptions) {
        id = aId;
        name = aName;
        this.pageTitle = pageTitle;
        revision = aRevision;
        serverPageId = aServerPageId;
        preview = aOverlayImage;
        posX = aPosX;
        posY = aPosY;
        // The caller's list is stored by reference, so later changes to it by the caller show up
        // in this page.
        if (hotspots != null) {
            this.hotspots = hotspots;
        }
        this.date = date;
        this.docType = docType;
        this.documentName = documentName;
        this.editor = editor;
        this.hash = hash;
        this.height = height;
        this.imageScale = imageScale;
        this.pageNo = pageNo;
        this.pages = pages;
        this.printDoc = printDoc;
        this.printDocTitle = printDocTitle;
        this.version = version;
        this.width = width;
        this.mimeType = mimeType;
        // Stored as given, so a null argument leaves the field null, unlike hotspots.
        this.disableOptions = disableOptions;
        // Flagged and complete are not set here either; they stay false until updateStates runs.
        captureLocation = null;
        gpsEnabled = false;
    }

    /**
     * Compares ids only, so two pages with the same id but different names or hotspots are equal;
     * this matches hashCode returning the id.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof Page) {
            result = id == ((Page) object).id;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Find the hotspot by ID
     *
     * @return hotspot. returns null if no hotspot exists
     */
    public Hotspot findHotspotById(int id) {
        // Linear scan in list order; if several hotspots share an id, the first one wins.
        Hotspot found = null;
        for (Hotspot item : hotspots) {
            if (item.getId() == id) {
                found = item;
                break;
            }
        }
        return found;
    }

    /**
     * Find the active hotspot containing the page position, or else the nearest active one
     *
     * @return the hotspot. returns null if no hotspot is found
     */
    public Hotspot findHotspotAt() {
        // First pass: take the first active hotspot in list order whose bounds contain the
        // truncated position. A containing hotspot that is inactive is skipped, not returned.
        Hotspot capturedHotspot = null;
        for (Hotspot item : hotspots) {
            if (item.getBounds().contains((int) posX, (int) posY)) {
                if (item.isActive()) {
                    capturedHotspot = item;
                    break;
                }
            }
        }
        // Placeholder only; the first active hotspot in the second pass always overwrites it
        // before any comparison.
        double distance = 0.0d;
        Point referencePoint = getPoint();
        // Second pass runs only when nothing contains the position. It picks the active hotspot
        // with the smallest distanceToRect from the point, and strict less-than keeps the earlier
        // hotspot on a tie. For example, with distances 20 then 5 then 5, the second hotspot is
        // returned. The result is null only if no hotspot is active.
        if (capturedHotspot == null) {
            for (Hotspot item : hotspots) {
                if (item.isActive()) {
                    if (capturedHotspot == null) {
                        distance = AppUtils.distanceToRect(item.getBounds(), referencePoint);
                        capturedHotspot = item;
                    } else {
                        double newDistance = AppUtils.distanceToRect(item.getBounds(), referencePoint);
                        if (newDistance < distance) {
                            distance = newDistance;
                            capturedHotspot = item;
                        }
                    }
                }
            }
        }
        return capturedHotspot;
    }

    /**
     * Update the complete and flagged states from the link flags of the hotspots
     *
     * @return flags: anyNear, anyTime, anyPassword, complete
     */
    public boolean[] updateStates() {
        // Returns its flags as anyNear, anyTime, anyPassword, complete, which is not the order
        // computeLinkFlags uses. For example, one hotspot with a near link and no capture location
        // yields flagged and complete both true; after setCaptureLocation and another call,
        // complete becomes false.
        int index;
        boolean anyNear = false;
        boolean anyPassword = false;
        boolean anyTime = false;
        // The list is null only after setHotspots(null); then every any flag stays false, and
        // complete and flagged both become false.
        if (hotspots != null) {
            for (index = 0; index < hotspots.size(); index++) {
                Hotspot hotspot = hotspots.get(index);
                // Flags are read by position as near exists, time exists, password exists, near
                // enabled; the capture location is passed so the near state can depend on it.
                boolean[] flags = AppUtils.computeLinkFlags(hotspot.getLinks(), captureLocation);
                boolean timeExists, nearEnabled, passwordExists, nearExists;
                nearExists = flags[0];
                timeExists = flags[1];
                passwordExists = flags[2];
                nearEnabled = flags[3];
                if (!anyNear && nearExists) {
                    anyNear = true;
                }
                if (!anyPassword && passwordExists) {
                    anyPassword = true;
                }
                if (!anyTime && timeExists) {
                    anyTime = true;
                }
                // A hotspot is flagged when it has a time link or an enabled near link. A near
                // link that exists but is not enabled does not flag it, although it still sets the
                // page's anyNear.
                hotspot.setFlagged(timeExists || nearEnabled);
            }
        }
        // Depends on captureLocation as it is now; setting a location later does not clear this
        // until updateStates runs again.
        complete = anyNear && !hasCaptureLocation();
        flagged = anyNear;
        return new boolean[] {anyNear, anyTime, anyPassword, complete};
    }

    public byte[] getPreview() {
        return preview;
    }

    public List<Hotspot> getHotspots() {
        return hotspots;
    }

    /**
     * Replaces the list reference only; unlike setId, it leaves the new hotspots' page ids
     * untouched.
     */
    public void setHotspots(List<Hotspot> hotspotList) {
        hotspots = hotspotList;
    }

    public int getId() {
        return id;
    }

    /**
     * Iterates the hotspot list, so it needs a non-null list; a null list set through setHotspots
     * makes the loop throw NullPointerException.
     */
    public void setId(int id) {
        this.id = id;
        for (Hotspot item : hotspots) {
            item.setPageId(id);
        }
    }

    /**
     * The casts truncate toward zero, e.g. (300.7, 450.2) gives (300, 450) and -0.5 gives 0.
     */
    public Point getPoint() {
        return new Point((int) posX, (int) posY);
    }

    public String getName() {
        return name;
    }

    /**
     * getName returns the raw stored name; this passes it through AppUtils.pickLocalizedText for
     * display.
     */
    public String getDisplayName() {
        return AppUtils.pickLocalizedText(name);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * getter of the server page id
     *
     * @return server page id
     */
    public String getServerPageId() {
        return serverPageId;
    }

    /**
     * getter of revision
     *
     * @return revision
     */
    public String getRevision() {
        return revision;
    }

    /**
     * setter of revision
     *
     * @param aRevision revision
     */
    public void setRevision(String aRevision) {
        revision = aRevision;
    }

    /**
     * getter of date
     *
     * @return date
     */
    public String getDate() {
        return date;
    }

    /**
     * getter of document type
     *
     * @return document type
     */
    public String getDocType() {
        return docType;
    }

    /**
     * getter of document name
     *
     * @return document name
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * getter of editor
     *
     * @return editor
     */
    public String getEditor() {
        return editor;
    }

    /**
     * getter of hash
     *
     * @return hash
     */
    public String getHash() {
        return hash;
    }

    /**
     * getter of height
     *
     * @return height
     */
    public String getHeight() {
        return height;
    }

    /**
     * getter of image scale
     *
     * @return image scale
     */
    public String getImageScale() {
        return imageScale;
    }

    /**
     * getter of page number
     *
     * @return page number
     */
    public String getPageNo() {
        return pageNo;
    }

    /**
     * getter of pages
     *
     * @return pages
     */
    public String getPages() {
        return pages;
    }

    /**
     * getter of print document
     *
     * @return print document
     */
    public String getPrintDoc() {
        return printDoc;
    }

    /**
     * getter of print document title
     *
     * @return print document title
     */
    public String getPrintDocTitle() {
        return printDocTitle;
    }

    /**
     * getter of version
     *
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * getter of page width
     *
     * @return page width
     */
    public String getWidth() {
        return width;
    }

    /**
     * getter of MIME type
     *
     * @return MIME type
     */
    public String getMimeType() {
        return mimeType;
    }

    public List<DisableOption> getDisableOptions() {
        return disableOptions;
    }

    public void setDisableOptions(List<DisableOption> aDisableOptions) {
        disableOptions = aDisableOptions;
    }

    public PageCaptureLocation getCaptureLocation() {
        return captureLocation;
    }

    /**
     * Does not recompute complete; call updateStates afterwards if that state must reflect the new
     * location.
     */
    public void setCaptureLocation(PageCaptureLocation aCaptureLocation) {
        captureLocation = aCaptureLocation;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    /**
     * Reflects the last updateStates call or the parceled value, not the current capture location.
     */
    public boolean isComplete() {
        return complete;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean hasCaptureLocation() {
        return captureLocation != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must stay in step with the read order in the private parcel
     * constructor; a null parcel writes nothing.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel != null) {
            parcel.writeInt(id);
            parcel.writeString(name);
            parcel.writeString(pageTitle);
            parcel.writeString(revision);
            parcel.writeString(serverPageId);
            parcel.writeDouble(posX);
            parcel.writeDouble(posY);
            // A length prefix is written so the reader can size its array; null and empty both
            // write 0, and the reader then leaves preview null.
            if (preview == null || preview.length == 0) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(preview.length);
                parcel.writeByteArray(preview);
            }
            // Each hotspot is written into the parcel; the reader restores them with Hotspot's
            // class loader into a fresh list.
            parcel.writeList(hotspots);
            parcel.writeString(date);
            parcel.writeString(docType);
            parcel.writeString(documentName);
            parcel.writeString(editor);
            parcel.writeString(hash);
            parcel.writeString(height);
            parcel.writeString(imageScale);
            parcel.writeString(pageNo);
            parcel.writeString(pages);
            parcel.writeString(printDoc);
            parcel.writeString(printDocTitle);
            parcel.writeString(version);
            parcel.writeString(width);
            parcel.writeString(mimeType);
            parcel.writeList(disableOptions);
            // A null capture location is written as null and reads back as null.
            parcel.writeParcelable(captureLocation, flags);
            // The booleans go out as one byte each, 1 or 0, and the reader treats only 1 as true.
            parcel.writeByte((byte) (gpsEnabled ? 1 : 0));
            parcel.writeByte((byte) (flagged ? 1 : 0));
            parcel.writeByte((byte) (complete ? 1 : 0));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any mismatch shifts every later
     * field.
     */
    private Page(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        pageTitle = parcel.readString();
        revision = parcel.readString();
        serverPageId = parcel.readString();
        posX = parcel.readDouble();
        posY = parcel.readDouble();
        final int overlayImageSize = parcel.readInt();
        // A zero size means the writer had no preview, so the array is not allocated and preview
        // stays null.
        if (overlayImageSize > 0) {
            preview = new byte[overlayImageSize];
            parcel.readByteArray(preview);
        }
        // Fresh lists are created because readList fills the list it is given.
        hotspots = new ArrayList<Hotspot>();
        parcel.readList(hotspots, Hotspot.class.getClassLoader());
        date = parcel.readString();
        docType = parcel.readString();
        documentName = parcel.readString();
        editor = parcel.readString();
        hash = parcel.readString();
        height = parcel.readString();
        imageScale = parcel.readString();
        pageNo = parcel.readString();
        pages = parcel.readString();
        printDoc = parcel.readString();
        printDocTitle = parcel.readString();
        version = parcel.readString();
        width = parcel.readString();
        mimeType = parcel.readString();
        disableOptions = new ArrayList<DisableOption>();
        parcel.readList(disableOptions, DisableOption.class.getClassLoader());
        captureLocation = parcel.readParcelable(PageCaptureLocation.class.getClassLoader());
        gpsEnabled = parcel.readByte() == 1;
        flagged = parcel.readByte() == 1;
        complete = parcel.readByte() == 1;
    }

    /**
     * The byte parameter only gives this overload a distinct signature; it delegates to the
     * private parcel constructor and is what PageCreator calls.
     */
    Page(Parcel parcel, byte unused) {
        this(parcel);
    }
}
