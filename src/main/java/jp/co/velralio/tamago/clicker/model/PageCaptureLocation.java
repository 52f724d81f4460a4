package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * Class storing the location of a page capture
 * <p>
 * Holds accuracy, latitude, longitude and altitude, and formats
 * the coordinates as strings.
 * </p>
 */
public final class PageCaptureLocation implements Parcelable {
    private double latitude;

    private double longitude;

    private double altitude;

    private int accuracy;

    public static final Parcelable.Creator<PageCaptureLocation> CREATOR =
        new PageCaptureLocationCreator();

    /**
     * Constructor
     *
     * @param latitude latitude
     * @param longitude longitude
     * @param altitude altitude
     */
    public PageCaptureLocation(double latitude, double longitude, double altitude) {
        this(Integer.MIN_VALUE, latitude, longitude, altitude);
    }

    /**
     * Constructor
     * 
     * @param accuracy accuracy
     * @param lLatitude latitude
     * @param lLongitude longitude
     * @param altitude altitude
     */
    public PageCaptureLocation(int accuracy, double lLatitude, double lLongitude, double altitude) {
        this.accuracy = accuracy;
        latitude = lLatitude;
        longitude = lLongitude;
        this.altitude = altitude;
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
     * getter of altitude
     *
     * @return altitude
     */
    public double getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        return String.format("%s,%s,%s", formatLatitude(), formatLongitude(), formatAltitude());
    }

    public String formatLatitude() {
        return AppUtils.formatDecimal(latitude, 6);
    }

    public String formatLongitude() {
        return AppUtils.formatDecimal(longitude, 6);
    }

    public String formatAltitude() {
        return AppUtils.formatDecimal(altitude, 4);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel != null) {
            parcel.writeInt(accuracy);
            parcel.writeDouble(latitude);
            parcel.writeDouble(longitude);
            parcel.writeDouble(altitude);
        }
    }

    private PageCaptureLocation(Parcel parcel) {
        accuracy = parcel.readInt();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        altitude = parcel.readDouble();
    }

    PageCaptureLocation(Parcel parcel, byte unused) {
        this(parcel);
    }
}
