/*
 * Carries a postal address that Android can move between components as a Parcel. writeToParcel
 * writes the nine string fields in a fixed order. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order, so the two must always be changed together. The getters
 * return the fields unchanged.
 */
package com.evvemex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import api.Address;

public class AddressModel implements Address, Parcelable {

    private String building;
    private String line1;
    private String line2;
    private String line3;
    private String suburb;
    private String city;
    private String postCode;
    private String state;

    private String country;

    /**
     * Reads the strings in exactly the order writeToParcel wrote them. Adding a field in only one
     * of the two places would shift every later value into the wrong field.
     */
    protected AddressModel(Parcel in) {
        building = in.readString();
        line1 = in.readString();
        line2 = in.readString();
        line3 = in.readString();
        suburb = in.readString();
        city = in.readString();
        postCode = in.readString();
        state = in.readString();
        country = in.readString();
    }

    /**
     * Android finds this static field by its name. It uses it to rebuild instances from a Parcel
     * and to create typed arrays of them.
     */
    public static final Creator<AddressModel> CREATOR = new Creator<AddressModel>() {
        @Override
        public AddressModel createFromParcel(Parcel in) {
            return new AddressModel(in);
        }

        @Override
        public AddressModel[] newArray(int size) {
            return new AddressModel[size];
        }
    };

    public String getBuilding() {
        return building;
    }

    @Override
    public String getLine1() {
        return line1;
    }

    @Override
    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    @Override
    public String getSuburb() {
        return suburb;
    }

    public String getCity() {
        return city;
    }

    @Override
    public String getPostCode() {
        return postCode;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(building);
        dest.writeString(line1);
        dest.writeString(line2);
        dest.writeString(line3);
        dest.writeString(suburb);
        dest.writeString(city);
        dest.writeString(postCode);
        dest.writeString(state);
        dest.writeString(country);
    }

}
