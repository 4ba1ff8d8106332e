// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.identity.intents.model;

/** A postal address with name and phone number. */
public final class UserAddress {
    private String name;
    private String address1;
    private String address2;
    private String locality;
    private String administrativeArea;
    private String countryCode;
    private String postalCode;
    private String phoneNumber;

    private UserAddress() {
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public static final class Builder {
        private final UserAddress address = new UserAddress();

        /** Address line 1. */
        public Builder setAddress1(String value) {
            address.address1 = value;
            return this;
        }

        /** Address line 2. */
        public Builder setAddress2(String value) {
            address.address2 = value;
            return this;
        }

        /** State or region. */
        public Builder setAdministrativeArea(String value) {
            address.administrativeArea = value;
            return this;
        }

        /** Country. */
        public Builder setCountryCode(String value) {
            address.countryCode = value;
            return this;
        }

        /** Locality (suburb or city). */
        public Builder setLocality(String value) {
            address.locality = value;
            return this;
        }

        /** Name. */
        public Builder setName(String value) {
            address.name = value;
            return this;
        }

        /** Phone number. */
        public Builder setPhoneNumber(String value) {
            address.phoneNumber = value;
            return this;
        }

        /** Postal code. */
        public Builder setPostalCode(String value) {
            address.postalCode = value;
            return this;
        }

        /** Builds the address. */
        public UserAddress build() {
            return address;
        }
    }
}
