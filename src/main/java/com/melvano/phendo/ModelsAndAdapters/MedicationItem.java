/*
 * Holds a medicine name, a count and a clicked flag, and can be passed in a Parcel. writeToParcel
 * and the Parcel constructor must keep the same field order: the name as a string, then the count
 * as an int. The clicked flag is not written, so a rebuilt item starts unclicked. Equality
 * compares names only.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.os.Parcel;
import android.os.Parcelable;

public class MedicationItem implements Parcelable {

    private String medicineName;
    private Integer medicineNumber;
    private boolean isItemClicked = false;

    public MedicationItem(){}

    public MedicationItem(String medicineName,Integer medicineNumber){
        this.medicineName = medicineName;
        this.medicineNumber = medicineNumber;
    }
    protected MedicationItem(Parcel in) {
        medicineName = in.readString();
        // Reads the fields in the same order writeToParcel wrote them.
        medicineNumber = in.readInt();

    }


    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public Integer getMedicineNumber() {
        return medicineNumber;
    }

    public void setMedicineNumber(Integer medicineNumber) {
        this.medicineNumber = medicineNumber;
    }

    public boolean isItemClicked() {
        return isItemClicked;
    }

    public void setItemClicked(boolean itemClicked) {
        isItemClicked = itemClicked;
    }


    public static final Creator<MedicationItem> CREATOR = new Creator<MedicationItem>() {
        @Override
        public MedicationItem createFromParcel(Parcel in) {
            return new MedicationItem(in);
        }

        @Override
        public MedicationItem[] newArray(int size) {
            return new MedicationItem[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(medicineName);
        // writeInt unboxes medicineNumber, so the count must be set before the item is parceled.
        dest.writeInt(medicineNumber);

    }

    public String toString(){
        // For example, "Aspirin" with a count of 2 gives "Name : Aspirin\nnumber : 2".
        return "Name : "+medicineName+"\n"+"number"+" : "+medicineNumber;
    }
    @Override
    public boolean equals(Object obj){
        if(obj instanceof MedicationItem){
            MedicationItem medicationItemObj = (MedicationItem)obj;
            if(medicationItemObj.getMedicineName().equals(medicineName)){

                return true;
            } else
                return false;
        } else{
            return false ;
        }
    }


}
