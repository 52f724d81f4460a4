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

    private int id;

    private double posX;

    private double posY;

    private String name;

    private String imagePath;

    private String caption;

    private String note;

    private boolean enabled;

    private boolean flagged;

    private boolean complete;

    private String extraText1;

    private String extraText2;

    private String extraText3;

    private String extraText4;

    private String extraText5;

    private String extraText6;

    private String extraText7;

    private String extraText8;

    private String extraText9;

    private String extraText10;

    private String extraText11;

    private String extraText12;

    private String extraText13;

    private String extraText14;

    private byte[] preview;

    private List<DisableOption> disableOptions = new ArrayList<>();

    private List<Hotspot> hotspots = new ArrayList<>();

    private PageCaptureLocation captureLocation;

    public static final Parcelable.Creator<Page> CREATOR = new PageCreator();


    /**
     * Constructor with id 1, caption "0" and position (300, 450)
     * 
     * @param name page name
     * @param note note
     * @param overlayImage preview image
     * @param hotspots hotspots list
     * @param width extra text 13
     */
    public Page(
        String name,
        String note,
        byte[] overlayImage,
        ArrayList<Hotspot> hotspots,
        String width) {
        this(1, name, null, "0", note,
            overlayImage, 300d, 450d, hotspots, width);
    }

    /**
     * Constructor without hotspots and with caption "0"
     * 
     * @param id page id
     * @param name page name
     * @param path image path
     * @param note note
     * @param overlayImage preview image
     * @param posX x coordinate
     * @param posY y coordinate
     * @param width extra text 13
     */
    public Page(
        int id,
        String name,
        String path,
        String note,
        byte[] overlayImage,
        double posX,
        double posY,
        String width) {
        this(id, name, path, "0", note, overlayImage, posX, posY,
            null, width);
    }

    /**
     * Constructor filling the other extra texts with the default text
     * 
     * @param id page id
     * @param name page name
     * @param hotspots hotspots list
     */
    private Page(
        int id,
        String name,
        String path,
        String caption,
        String note,
        byte[] overlayImage,
        double posX,
        double posY,
        ArrayList<Hotspot> hotspots,
        String width) {
        this(id, name, path, caption, note, overlayImage, posX, posY, hotspots,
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
     * @param path image path
     * @param aCaption caption
     * @param aNote note
     * @param aOverlayImage preview image
     * @param aPosX x coordinate
     * @param aPosY y coordinate
     * @param hotspots hotspots list, kept empty when null
     * @param date extra text 1
     * @param docType extra text 2
     * @param documentName extra text 3
     * @param editor extra text 4
     * @param hash extra text 5
     * @param height extra text 6
     * @param imageScale extra text 7
     * @param pageNo extra text 8
     * @param pages extra text 9
     * @param printDoc extra text 10
     * @param printDocTitle extra text 11
     * @param version extra text 12
     * @param width extra text 13
     * @param mimeType extra text 14
     * @param disableOptions disable options
     */
    public Page(
        int aId,
        String aName,
        String path,
        String aCaption,
        String aNote,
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
        imagePath = path;
        caption = aCaption;
        note = aNote;
        preview = aOverlayImage;
        posX = aPosX;
        posY = aPosY;
        if (hotspots != null) {
            this.hotspots = hotspots;
        }
        extraText1 = date;
        extraText2 = docType;
        extraText3 = documentName;
        extraText4 = editor;
        extraText5 = hash;
        extraText6 = height;
        extraText7 = imageScale;
        extraText8 = pageNo;
        extraText9 = pages;
        extraText10 = printDoc;
        extraText11 = printDocTitle;
        extraText12 = version;
        extraText13 = width;
        extraText14 = mimeType;
        this.disableOptions = disableOptions;
        captureLocation = null;
        enabled = false;
    }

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
        Hotspot capturedHotspot = null;
        for (Hotspot item : hotspots) {
            if (item.getBounds().contains((int) posX, (int) posY)) {
                if (item.isActive()) {
                    capturedHotspot = item;
                    break;
                }
            }
        }
        double distance = 0.0d;
        Point referencePoint = getPoint();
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
        int index;
        boolean anyNear = false;
        boolean anyPassword = false;
        boolean anyTime = false;
        if (hotspots != null) {
            for (index = 0; index < hotspots.size(); index++) {
                Hotspot hotspot = hotspots.get(index);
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
                hotspot.setFlagged(timeExists || nearEnabled);
            }
        }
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

    public void setHotspots(List<Hotspot> hotspotList) {
        hotspots = hotspotList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        for (Hotspot item : hotspots) {
            item.setPageId(id);
        }
    }

    public Point getPoint() {
        return new Point((int) posX, (int) posY);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return AppUtils.pickLocalizedText(name);
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * getter of note
     *
     * @return note
     */
    public String getNote() {
        return note;
    }

    /**
     * getter of caption
     *
     * @return caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * setter of caption
     *
     * @param aCaption caption
     */
    public void setCaption(String aCaption) {
        caption = aCaption;
    }

    /**
     * getter of extra text 1
     *
     * @return extra text 1
     */
    public String getExtraText1() {
        return extraText1;
    }

    /**
     * getter of extra text 2
     *
     * @return extra text 2
     */
    public String getExtraText2() {
        return extraText2;
    }

    /**
     * getter of extra text 3
     *
     * @return extra text 3
     */
    public String getExtraText3() {
        return extraText3;
    }

    /**
     * getter of extra text 4
     *
     * @return extra text 4
     */
    public String getExtraText4() {
        return extraText4;
    }

    /**
     * getter of extra text 5
     *
     * @return extra text 5
     */
    public String getExtraText5() {
        return extraText5;
    }

    /**
     * getter of extra text 6
     *
     * @return extra text 6
     */
    public String getExtraText6() {
        return extraText6;
    }

    /**
     * getter of extra text 7
     *
     * @return extra text 7
     */
    public String getExtraText7() {
        return extraText7;
    }

    /**
     * getter of extra text 8
     *
     * @return extra text 8
     */
    public String getExtraText8() {
        return extraText8;
    }

    /**
     * getter of extra text 9
     *
     * @return extra text 9
     */
    public String getExtraText9() {
        return extraText9;
    }

    /**
     * getter of extra text 10
     *
     * @return extra text 10
     */
    public String getExtraText10() {
        return extraText10;
    }

    /**
     * getter of extra text 11
     *
     * @return extra text 11
     */
    public String getExtraText11() {
        return extraText11;
    }

    /**
     * getter of extra text 12
     *
     * @return extra text 12
     */
    public String getExtraText12() {
        return extraText12;
    }

    /**
     * getter of extra text 13
     *
     * @return extra text 13
     */
    public String getExtraText13() {
        return extraText13;
    }

    /**
     * getter of extra text 14
     *
     * @return extra text 14
     */
    public String getExtraText14() {
        return extraText14;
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

    public void setCaptureLocation(PageCaptureLocation aCaptureLocation) {
        captureLocation = aCaptureLocation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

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

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel != null) {
            parcel.writeInt(id);
            parcel.writeString(name);
            parcel.writeString(imagePath);
            parcel.writeString(caption);
            parcel.writeString(note);
            parcel.writeDouble(posX);
            parcel.writeDouble(posY);
            if (preview == null || preview.length == 0) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(preview.length);
                parcel.writeByteArray(preview);
            }
            parcel.writeList(hotspots);
            parcel.writeString(extraText1);
            parcel.writeString(extraText2);
            parcel.writeString(extraText3);
            parcel.writeString(extraText4);
            parcel.writeString(extraText5);
            parcel.writeString(extraText6);
            parcel.writeString(extraText7);
            parcel.writeString(extraText8);
            parcel.writeString(extraText9);
            parcel.writeString(extraText10);
            parcel.writeString(extraText11);
            parcel.writeString(extraText12);
            parcel.writeString(extraText13);
            parcel.writeString(extraText14);
            parcel.writeList(disableOptions);
            parcel.writeParcelable(captureLocation, flags);
            parcel.writeByte((byte) (enabled ? 1 : 0));
            parcel.writeByte((byte) (flagged ? 1 : 0));
            parcel.writeByte((byte) (complete ? 1 : 0));
        }
    }

    private Page(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        imagePath = parcel.readString();
        caption = parcel.readString();
        note = parcel.readString();
        posX = parcel.readDouble();
        posY = parcel.readDouble();
        final int overlayImageSize = parcel.readInt();
        if (overlayImageSize > 0) {
            preview = new byte[overlayImageSize];
            parcel.readByteArray(preview);
        }
        hotspots = new ArrayList<Hotspot>();
        parcel.readList(hotspots, Hotspot.class.getClassLoader());
        extraText1 = parcel.readString();
        extraText2 = parcel.readString();
        extraText3 = parcel.readString();
        extraText4 = parcel.readString();
        extraText5 = parcel.readString();
        extraText6 = parcel.readString();
        extraText7 = parcel.readString();
        extraText8 = parcel.readString();
        extraText9 = parcel.readString();
        extraText10 = parcel.readString();
        extraText11 = parcel.readString();
        extraText12 = parcel.readString();
        extraText13 = parcel.readString();
        extraText14 = parcel.readString();
        disableOptions = new ArrayList<DisableOption>();
        parcel.readList(disableOptions, DisableOption.class.getClassLoader());
        captureLocation = parcel.readParcelable(PageCaptureLocation.class.getClassLoader());
        enabled = parcel.readByte() == 1;
        flagged = parcel.readByte() == 1;
        complete = parcel.readByte() == 1;
    }

    Page(Parcel parcel, byte unused) {
        this(parcel);
    }
}
