/*
 * Holds a gift's name, image URL, price, quantity and count, and carries them through a Parcel.
 * Its only constructor reads from a Parcel, so instances come from CREATOR or from a direct call
 * with a Parcel.
 */
package com.tortefen.mykara.assets.model.object;

import android.os.Parcel;
import android.os.Parcelable;

public class Present implements Parcelable {
    public String name;
    public String imageUrl;
    public float price;
    public int quantity;
    public int count;

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side
     * shifts every later value into the wrong field.
     */
    public Present(Parcel parcel){
        this.name = parcel.readString();
        this.imageUrl = parcel.readString();
        this.price = parcel.readFloat();
        this.quantity = parcel.readInt();
        this.count = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeFloat(price);
        dest.writeInt(quantity);
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Present> CREATOR = new Creator<Present>(){

        @Override
        public Present createFromParcel(Parcel source) {
            return new Present(source);
        }

        @Override
        public Present[] newArray(int size) {
            return new Present[size];
        }
    };
}
