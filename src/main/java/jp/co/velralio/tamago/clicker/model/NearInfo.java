package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * flags starts at Integer.MIN_VALUE and is only carried through parcelling. Nothing here reads it.
 */
public final class NearInfo implements Parcelable {
	private int flags;
	private double latitude;
	private double longitude;
	private double accuracy;
	
	
	/**
	 * Creator of this class. This is only for Parcelable.
	 */
	public final static Parcelable.Creator<NearInfo> CREATOR = new Creator<NearInfo>() {
		@Override
		public NearInfo[] newArray(int size) {
			return new NearInfo[size];
		}
		
		@Override
		public NearInfo createFromParcel(Parcel in) {
			return new NearInfo(in);
		}
	};


	/**
	 * Creates a new instance of this class.
	 * @param latitude The latitude.
	 * @param longitude The longitude.
	 * @param accuracy The accuracy of the position.
	 */
	public NearInfo(double latitude, double longitude, double accuracy) {
		// Validity is not checked on construction; callers use isValid.
		this.flags = Integer.MIN_VALUE;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}
	
	
	/**
	 * Gets the latitude.
	 */
	public double getLatitude() {
		return this.latitude;
	}
	
	
	/**
	 * Gets the longitude.
	 */
	public double getLongitude() {
		return this.longitude;
	}
	
	
	/**
	 * Gets the accuracy of position.
	 */
	public double getAccuracy() {
		return this.accuracy;
	}
	
	
	/**
	 * Check if near information is OK as far as data is concerned.
	 * @return true if it is valid.
	 */
	public boolean isValid() {
		// Latitude must be within -90 to 90 and longitude within -180 to 180, both inclusive. NaN
		// fails every comparison, so it is invalid.
		boolean validLat = (latitude <= 90.0 && latitude >= -90.0);
		boolean validLong = (longitude <= 180.0 && longitude >= -180.0);
		// Accuracy must be 100 to 100000 inclusive. For example, 50 is invalid, which makes
		// Link.isNearInfoOk false for that link.
		boolean validAccuracy = (accuracy <= 100000.0 && accuracy >= 100);
		
		// The non-short-circuit & gives the same result as && on these booleans.
		return validLat & validLong & validAccuracy;
	}
	
	
	/************ Implemented for Parcelable ************/
	private NearInfo(Parcel in) {
		// Read order must match writeToParcel: flags, latitude, longitude, accuracy.
		this.flags = in.readInt();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.accuracy = in.readDouble();
	}

	NearInfo(Parcel in, byte unused) {
		this(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest != null) {
			dest.writeInt(this.flags);
			dest.writeDouble(this.latitude);
			dest.writeDouble(this.longitude);
			dest.writeDouble(this.accuracy);
		}
	}
}
