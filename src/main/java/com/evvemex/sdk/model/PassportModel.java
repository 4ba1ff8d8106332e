/*
 * Holds a passport's number, issuing country and expiry date, and lets Android pass them between
 * components through a Parcel. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, since a Parcel is read back sequentially. The static CREATOR field is what the
 * platform calls to rebuild instances and arrays.
 */
package com.evvemex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import api.Passport;

/**
 * Details of a User's Passport
 */
public class PassportModel implements Passport, Parcelable {

    /** Passport number */
    private String number;
    /** The country that the passport has been issued in */
    private String issuingCountry;
    /** The expiry date of the passport */
    private Date expiry;

    /**
     * Reads two strings and then a long, matching writeToParcel's order exactly; the long is
     * turned back into the expiry Date.
     */
    protected PassportModel(Parcel in) {
        number = in.readString();
        issuingCountry = in.readString();
        long date = in.readLong();
        expiry = new Date(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(issuingCountry);
        // The expiry travels as milliseconds since the epoch.
        dest.writeLong(expiry.getTime());
    }

    public Date getExpiry() {
        return expiry;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    public String getNumber() {
        return number;
    }

    public static final Creator<PassportModel> CREATOR = new Creator<PassportModel>() {
        @Override
        public PassportModel createFromParcel(Parcel in) {
            return new PassportModel(in);
        }

        @Override
        public PassportModel[] newArray(int size) {
            return new PassportModel[size];
        }
    };
}
