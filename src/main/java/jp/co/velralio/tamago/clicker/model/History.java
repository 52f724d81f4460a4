package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.util.CacheKey;

/**
 * The cache key depends only on historyId, so histories from different categories with the same
 * historyId share a key.
 */
public final class History implements Parcelable, CacheKey {

	private int categoryId;
	private int historyId;
	private Date date;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param categoryId
	 *            The category ID.
	 * @param historyId
	 *            The history ID.
	 * @param displayDate
	 *            The date.
	 */
	public History(int categoryId, int historyId, Date displayDate) {
		this.categoryId = categoryId;
		this.historyId = historyId;
		this.date = displayDate;
	}

	/**
	 * Gets categoryId.
	 * 
	 * @return categoryId The category ID.
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * Gets History id.
	 * 
	 * @return historyId The History id.
	 */
	public int getHistoryId() {
		return historyId;
	}

	@Override
	public String getKey() {
		return String.format(Locale.getDefault(), "history_%d", this.historyId);
	}

	/***********************************************************************/
	// Dedicated implementation for Parcelable
	private History(Parcel in) {
		// Read order must match writeToParcel: categoryId, historyId, then the date.
		this.categoryId = in.readInt();
		this.historyId = in.readInt();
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
			dest.writeInt(this.categoryId);
			dest.writeInt(this.historyId);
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
