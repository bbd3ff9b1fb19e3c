/*
 * Holds a company record that Gson maps from JSON (the id key fills companyID) and that Android
 * can pass between components as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order. Nulls are flattened on the way out, so an absent id comes back as 0 and an
 * absent status comes back as null. Equality and hashing use only companyID, and toString dumps
 * the object as JSON.
 */
package com.prinoto.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Company implements Parcelable {
    private static final String TAG = "BS_Comapny";

    @SerializedName("id")
    public Integer companyID;
    public String name;
    public String primaryColor;

    public String logoURL;
    public String invertedLogoURL;

    public Date creation;
    public CompanyStatus status;

    //region Parcelable
    public Company(Parcel in) {
        // A null companyID was written as 0, so it reads back as 0, not null.
        companyID = in.readInt();
        name = in.readString();
        primaryColor = in.readString();

        logoURL = in.readString();
        invertedLogoURL = in.readString();

        creation = (Date) in.readSerializable();

        // Status goes out as its name, or "" when null; getByName throws on "", so the catch turns
        // that back into null.
        try {
            status = CompanyStatus.getByName(in.readString());
        } catch (Exception e) {
            status = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((null == companyID) ? 0 : companyID);
        dest.writeString(name);
        dest.writeString(primaryColor);

        dest.writeString(logoURL);
        dest.writeString(invertedLogoURL);

        dest.writeSerializable(creation);
        dest.writeString(status == null ? "" : status.name());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
    //endregion

    public Company() {}

    @Override
    public boolean equals(Object object) {
        // Two companies with null ids are equal only if they are the same instance.
        return this == object || object instanceof Company && companyID != null && companyID.equals(((Company)object).companyID);
    }

    @Override
    public int hashCode() {
        return companyID == null ? 0 : companyID.hashCode();
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
