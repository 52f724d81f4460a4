package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.util.CacheKey;

/**
 * The cache key depends only on pageId, so entries for the same page share a key.
 */
public final class History implements Parcelable, CacheKey {

	private int id;
	private int pageId;
	private Date date;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param id
	 *            The history entry ID.
	 * @param pageId
	 *            The page ID.
	 * @param displayDate
	 *            The date.
	 */
	public History(int id, int pageId, Date displayDate) {
		this.id = id;
		this.pageId = pageId;
		this.date = displayDate;
	}

	/**
	 * Gets id.
	 * 
	 * @return id The history entry ID.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets page id.
	 * 
	 * @return pageId The page id.
	 */
	public int getPageId() {
		return pageId;
	}

	@Override
	public String getKey() {
		return String.format(Locale.getDefault(), "history_%d", this.pageId);
	}

	/***********************************************************************/
	// Dedicated implementation for Parcelable
	private History(Parcel in) {
		// Read order must match writeToParcel: id, pageId, then the date.
		this.id = in.readInt();
		this.pageId = in.readInt();
		// The date goes through writeValue/readValue, so a null date comes back as null.
		this.date = (Date) in.readValue(Date.class.getClassLoader());
	}

	History(Parcel in, byte unused) {
		this(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest != null) {
			dest.writeInt(this.id);
			dest.writeInt(this.pageId);
			dest.writeValue(this.date);
		}
	}

	public static final Parcelable.Creator<History> CREATOR = new Creator<History>() {
		@Override
		public History[] newArray(int size) {
			return new History[size];
		}

		@Override
		public History createFromParcel(Parcel in) {
			return new History(in);
		}
	};
}
