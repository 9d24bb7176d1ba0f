/*
 * Parcelable record of one material item: ID, file name and path, category, link, subject,
 * description, and the ID and type of the object it refers to. writeToParcel and the private
 * Parcel constructor handle the nine fields in the same order, and CREATOR rebuilds instances.
 */
package de.dorsatro.tordatro.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Material implements Parcelable {
    public String materialId = "";
    public String filename = "";
    public String pathAndFilename = "";
    public String category = "";
    public String link = "";
    public String subject = "";
    public String description = "";
    /**
     * Only these two reference fields lack an initializer, so they are null on a new instance
     * while the other strings start empty.
     */
    public String referenceObjectID;
    public String referenceObjectType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(materialId);
        dest.writeString(filename);
        dest.writeString(pathAndFilename);
        dest.writeString(category);
        dest.writeString(link);
        dest.writeString(subject);
        dest.writeString(description);
        dest.writeString(referenceObjectID);
        dest.writeString(referenceObjectType);
    }

    public Material() {

    }

    private Material(Parcel parcel) {
        materialId = parcel.readString();
        filename = parcel.readString();
        pathAndFilename = parcel.readString();
        category = parcel.readString();
        link = parcel.readString();
        subject = parcel.readString();
        description = parcel.readString();
        referenceObjectID = parcel.readString();
        referenceObjectType = parcel.readString();
    }

    public static Parcelable.Creator<Material> CREATOR = new Parcelable.Creator<Material>() {
        @Override
        public Material createFromParcel(Parcel source) {
            return new Material(source);
        }

        @Override
        public Material[] newArray(int size) {
            return new Material[size];
        }
    };
}
