/*
 * Holds a capture position as latitude, longitude and accuracy plus an id, and renders them as
 * formatted strings. The coordinates are formatted with 6 passed to AppUtils.formatDecimal and the
 * accuracy with 4. The Parcel round trip writes and reads the four values in the same fixed order.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Class storing the location of a page capture
 * <p>
 * Holds id, latitude, longitude and accuracy, and formats
 * the coordinates as strings.
 * </p>
 */
public final class PageCaptureLocation implements Parcelable {
    private double latitude;

    private double longitude;

    private double accuracy;

    private int id;

    public static final Parcelable.Creator<PageCaptureLocation> CREATOR =
        new PageCaptureLocationCreator();

    /**
     * Constructor
     *
     * @param latitude latitude
     * @param longitude longitude
     * @param accuracy accuracy
     */
    public PageCaptureLocation(double latitude, double longitude, double accuracy) {
        // Without an explicit id, the id is set to Integer.MIN_VALUE.
        this(Integer.MIN_VALUE, latitude, longitude, accuracy);
    }

    /**
     * Constructor
     * 
     * @param id row id
     * @param latitude latitude
     * @param longitude longitude
     * @param accuracy accuracy
     */
    public PageCaptureLocation(int id, double latitude, double longitude, double accuracy) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    /**
     * getter of latitude
     * 
     * @return latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * getter of longitude
     * 
     * @return longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * getter of accuracy
     *
     * @return accuracy
     */
    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public String toString() {
        // Joins the three formatted values with commas, latitude first and accuracy last.
        return String.format("%s,%s,%s", formatLatitude(), formatLongitude(), formatAccuracy());
    }

    public String formatLatitude() {
        return AppUtils.formatDecimal(latitude, 6);
    }

    public String formatLongitude() {
        return AppUtils.formatDecimal(longitude, 6);
    }

    public String formatAccuracy() {
        return AppUtils.formatDecimal(accuracy, 4);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order is id, latitude, longitude, accuracy, and the parcel constructor must read in
        // this order; a null parcel writes nothing.
        if (parcel != null) {
            parcel.writeInt(id);
            parcel.writeDouble(latitude);
            parcel.writeDouble(longitude);
            parcel.writeDouble(accuracy);
        }
    }

    private PageCaptureLocation(Parcel parcel) {
        id = parcel.readInt();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        accuracy = parcel.readDouble();
    }

    /**
     * The byte parameter only separates this signature from the private constructor;
     * PageCaptureLocationCreator calls it.
     */
    PageCaptureLocation(Parcel parcel, byte unused) {
        this(parcel);
    }
}
