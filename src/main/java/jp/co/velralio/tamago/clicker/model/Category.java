package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import jp.co.velralio.tamago.clicker.util.CacheKey;

/**
 * Two categories are equal when their categoryId matches, but getKey ignores categoryId and uses
 * name and slots instead. Two equal categories can therefore have different cache keys.
 */
public final class Category implements Parcelable, CacheKey {

	/**
	 * The category id.
	 */
	int categoryId;

	/**
	 * The category name.
	 */
	String name;

	/**
	 * The category level.
	 */
	int level;

	/**
	 * Slot values, -1 while unset.
	 */
	int[] slots = new int[3];

	/**
	 * The count.
	 */
	int count;

	/**
	 * Creates a new instance of this class.
	 */
	public Category(int categoryId, String name, int level) {
		this.categoryId = categoryId;
		this.name = name;
		this.level = level;
		this.count = 0;

		// All three slots start at -1, meaning unset. Until they are set, a category named "Foo"
		// has the key "category_Foo_-1_-1_-1".
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
	}

	@Override
	public boolean equals(final Object object) {
		boolean compared = false;
		if (object instanceof Category) {
			compared = (this.categoryId == ((Category) object).categoryId);
		}

		return compared;
	}

	@Override
	public int hashCode() {
		return this.categoryId;
	}

	/**
	 * Gets category id.
	 * 
	 * @return The id of category.
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * Gets name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets name.
	 * 
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets count.
	 * 
	 * @return The count.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Sets count.
	 * 
	 * @param nlink
	 *            The count to set
	 */
	public void setCount(int nlink) {
		this.count = nlink;
	}

	/**
	 * Gets slot value at index.
	 * 
	 * @param index
	 *            The slot index.
	 * @return The slot value at index.
	 */
	public int getSlot(int index) {
		// Index must be 0 to 2, since slots always has three entries; anything else throws
		// ArrayIndexOutOfBoundsException.
		return slots[index];
	}

	/**
	 * Sets slot value at index.
	 * 
	 * @param index
	 *            The slot index.
	 * @param slot
	 *            The slot value at index.
	 */
	public void setSlot(int index, int slot) {
		slots[index] = slot;
	}

	@Override
	public String getKey() {
		// The key leaves out categoryId, level and count. Changing the name or any slot changes
		// the key.
		return String.format(Locale.getDefault(), "category_%s_%d_%d_%d",
				this.name, this.slots[0], this.slots[1], this.slots[2]);
	}

	/***********************************************************************/
	// Dedicated implementation for Parcelable
	private Category(Parcel in) {
		// Read order must match writeToParcel exactly: id, name, level, count, then the three
		// slots.
		this.categoryId = in.readInt();
		this.name = in.readString();
		this.level = in.readInt();
		this.count = in.readInt();

		for (int i = 0; i < slots.length; i++) {
			slots[i] = in.readInt();
		}
	}

	Category(Parcel in, byte unused) {
		this(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null destination writes nothing.
		if (dest != null) {
			dest.writeInt(this.categoryId);
			dest.writeString(this.name);
			dest.writeInt(this.level);
			dest.writeInt(this.count);

			for (int i = 0; i < slots.length; i++) {
				dest.writeInt(this.slots[i]);
			}
		}
	}

	public static final Parcelable.Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}

		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}
	};
}
