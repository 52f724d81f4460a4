/*
 * Carries one disabled menu entry of a page or link, and moves it between components as a
 * Parcelable. writeToParcel and the private parcel constructor must keep the same field order: id,
 * type, option, docName, then enabled as one byte. getName and getValue return the same values as
 * getDisableType and getOption.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Menu disabled for a page or a link. The name is the disable type and the value is the optional
 * option. Options read from the database are enabled.
 */
public final class DisableOption implements Parcelable {
    private int id;

    private String disableType;

    private String option;

    private String docName;

    private boolean enabled;

    public static final Parcelable.Creator<DisableOption> CREATOR = new DisableOptionCreator();

    /**
     * Constructor
     *
     * @param id row id
     * @param disableType disabled menu
     * @param option option value, may be null
     * @param docName document name of the page
     */
    public DisableOption(int id, String disableType, String option, String docName) {
        this.id = id;
        this.disableType = disableType;
        this.option = option;
        this.docName = docName;
        // Every option built by this constructor starts enabled, and no method here sets it to
        // false.
        this.enabled = true;
    }

    public String getDisableType() {
        return disableType;
    }

    public String getOption() {
        return option;
    }

    public String getName() {
        return disableType;
    }

    public String getValue() {
        return option;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null parcel is skipped and nothing is written.
        if (parcel != null) {
            parcel.writeInt(id);
            parcel.writeString(disableType);
            parcel.writeString(option);
            parcel.writeString(docName);
            parcel.writeByte((byte) (enabled ? 1 : 0));
        }
    }

    private DisableOption(Parcel parcel) {
        id = parcel.readInt();
        disableType = parcel.readString();
        option = parcel.readString();
        docName = parcel.readString();
        enabled = parcel.readByte() == 1;
    }

    /**
     * Package-visible entry to the private parcel constructor. The byte only tells the two
     * signatures apart.
     */
    DisableOption(Parcel parcel, byte unused) {
        this(parcel);
    }
}
