package com.evvemex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Token information held by site
 */
public class TokenModel implements Parcelable {

   /**
    * ID by which a client refers to an external account
    * */
   private String externalAccountId;
   /**
    * Token value
    * */
   private String token;
   /**
    * Last four digits on the card.
    */
   private String panLastFour;
   /**
    * Product Type e.g. credit/debit.
    */
   private String productType;
   /**
    * Information about the provider e.g. VISA
    */
   private String provider;
   /** The user friendly name associated with the token */
   private String displayName;
   /** Client information associated with the token */
   private ClientModel client;

   /**
    * Every field starts null, so equals and hashCode treat this token as null.
    */
   public TokenModel() { }

   /**
    * Only the account id and token are set. The card details, display name and client stay null.
    */
   public TokenModel(String externalAccountId, String token) {
      this.externalAccountId = externalAccountId;
      this.token = token;
   }

   /**
    * Reads in the same order writeToParcel writes: account id, token, last four, product type,
    * provider, display name, then client. The two methods must change together.
    */
   protected TokenModel(Parcel in) {
      externalAccountId = in.readString();
      token = in.readString();
      panLastFour = in.readString();
      productType = in.readString();
      provider = in.readString();
      displayName = in.readString();
      // ClientModel's class loader lets the nested parcelable be recreated. A client written as
      // null reads back as null.
      client = in.readParcelable(ClientModel.class.getClassLoader());
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(externalAccountId);
      dest.writeString(token);
      dest.writeString(panLastFour);
      dest.writeString(productType);
      dest.writeString(provider);
      dest.writeString(displayName);
      dest.writeParcelable(client, flags);
   }

   /**
    * Determine whether this token is to be considered equivalent to another.
    * @param o Object to compare against.
    * @return true if token is equivalent.
    * @see Object#equals(Object)
    */
   @Override
   public boolean equals(Object o) {
      // Identity rests on the token value alone. Tokens with different names, providers or clients
      // are equal when their token strings match, and two null tokens are equal.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      TokenModel that = (TokenModel) o;
      return token != null ? token.equals(that.token) : that.token == null;
   }

   /**
    * Produce a hash for this Token.
    * @return Hash code
    * @see Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Hashes only the token to match equals. A null token hashes to 0.
      if (token != null) {
         return token.hashCode();
      } else {
         return 0;
      }
   }

   /**
    * Retrieve the associated Client information.
    *
    * @return Client information.
    */
   public ClientModel getClient() {
      return client;
   }

   /**
    * The user friendly name associated with the token
    *
    * @return User friendly name
    */
   public String getDisplayName() {
      return displayName;
   }

   /**
    * ID by which a client refers to an external account
    *
    * @return External account ID
    */
   public String getExternalAccountId() {
      return externalAccountId;
   }

   /**
    * Retrieve the last four digits on the card.
    * @return The last four digits on the card
    */
   public String getPanLastFour() {
      return panLastFour;
   }

   /**
    * Retrieve the product type e.g. credit/debit.
    * @return The product type e.g. credit/debit
    */
   public String getProductType() {
      return productType;
   }

   /**
    * Retrieve the provider information e.g. VISA.
    * @return The provider information e.g. VISA
    */
   public String getProvider() {
      return provider;
   }

   /**
    * Token value
    *
    * @return Token value
    */
   public String getToken() {
      return token;
   }

   /**
    * Set the display name for the token.
    * @param displayName The new display name.
    */
   public void setDisplayName(final String displayName) {
      // The display name takes no part in equals or hashCode, so renaming a token held in a set or
      // used as a map key leaves it findable.
      this.displayName = displayName;
   }

   public static final Creator<TokenModel> CREATOR = new Creator<TokenModel>() {
      @Override
      public TokenModel createFromParcel(Parcel in) {
         return new TokenModel(in);
      }

      @Override
      public TokenModel[] newArray(int size) {
         return new TokenModel[size];
      }
   };
}
