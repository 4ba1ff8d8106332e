/*
 * Holds a client's personal details, two addresses and a passport, and makes them Parcelable so
 * they can be passed between Android components. writeToParcel writes strings and nested
 * parcelables in a fixed order, and the Parcel constructor reads them back in that same order. The
 * nested AddressModel and PassportModel objects travel inside the same Parcel. The getters return
 * the stored values, with the nested models exposed through their api interfaces.
 */
package com.evvemex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import api.Address;
import api.Client;
import api.Passport;

public class ClientModel implements Client, Parcelable {

    private String dateOfBirth;
    private AddressModel address;
    private AddressModel alternateAddress;
    private String emailAddress;
    private String title;
    private String firstName;
    private String lastName;
    private String middleName;
    private String mobileNumber;
    private String phoneNumber;
    private String sex;
    private String driversLicenceNumber;
    private PassportModel passport;

    /**
     * This read order must match writeToParcel field for field, including where the three nested
     * parcelables sit. Any mismatch misreads every value after it.
     */
    protected ClientModel(Parcel in) {
        dateOfBirth = in.readString();
        // readParcelable needs a class loader that can find the nested class. A null written by
        // writeParcelable comes back as null, so a missing address or passport survives the round
        // trip.
        address = in.readParcelable(AddressModel.class.getClassLoader());
        alternateAddress = in.readParcelable(AddressModel.class.getClassLoader());
        emailAddress = in.readString();
        title = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();
        mobileNumber = in.readString();
        phoneNumber = in.readString();
        sex = in.readString();
        driversLicenceNumber = in.readString();
        passport = in.readParcelable(PassportModel.class.getClassLoader());
    }

    public static final Creator<ClientModel> CREATOR = new Creator<ClientModel>() {
        @Override
        public ClientModel createFromParcel(Parcel in) {
            return new ClientModel(in);
        }

        @Override
        public ClientModel[] newArray(int size) {
            return new ClientModel[size];
        }
    };

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public Address getAddress() {
        return address;
    }

    public Address getAlternateAddress() {
        return alternateAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSex() {
        return sex;
    }

    public String getDriversLicenceNumber() {
        return driversLicenceNumber;
    }

    public Passport getPassport() {
        return passport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dateOfBirth);
        // flags is passed on so that the nested objects are written under the same flags as this
        // one.
        dest.writeParcelable(address, flags);
        dest.writeParcelable(alternateAddress, flags);
        dest.writeString(emailAddress);
        dest.writeString(title);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(mobileNumber);
        dest.writeString(phoneNumber);
        dest.writeString(sex);
        dest.writeString(driversLicenceNumber);
        dest.writeParcelable(passport, flags);
    }
}
