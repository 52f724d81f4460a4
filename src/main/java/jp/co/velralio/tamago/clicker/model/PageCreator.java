/*
 * Parcelable factory that rebuilds Page instances through their byte overload constructor and
 * allocates typed Page arrays.
 */
package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PageCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return new Page(source, (byte) 0);
    }

    @Override
    public Object[] newArray(int size) {
        return new Page[size];
    }
}
