/*
 * Carries one entry of a custom profile list between screens as a Parcelable; ProfileFragment
 * sends a list of them in an intent extra. The one-argument constructor leaves dose, start day and
 * type null and is used for food and exercise names. The Parcel constructor has to read the four
 * strings in the exact order writeToParcel writes them, so the two change together.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable item of a custom profile list: a name, or a name with dose, start day and list type.
 */
public class Item implements Parcelable {

    private String itemName;
    private String itemDose;
    private String startedDay;
    private String itemType;

    public Item(String itemName) {
        this.itemName = itemName;
    }

    public Item(String itemName, String itemDose, String startedDay, String itemType) {
        this.itemName = itemName;
        this.itemDose = itemDose;
        this.startedDay = startedDay;
        this.itemType = itemType;
    }

    /**
     * Same order as writeToParcel: name, dose, day, type.
     */
    protected Item(Parcel in) {
        itemName = in.readString();
        itemDose = in.readString();
        startedDay = in.readString();
        itemType = in.readString();
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDose() {
        return itemDose;
    }

    public String getStartedDay() {
        return startedDay;
    }

    /**
     * Android rebuilds items from a parcel through this field.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so name-only items keep their null fields after the parcel
        // round trip.
        dest.writeString(itemName);
        dest.writeString(itemDose);
        dest.writeString(startedDay);
        dest.writeString(itemType);
    }
}
