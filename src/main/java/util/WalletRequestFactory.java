package util;

import com.google.android.gms.identity.intents.model.UserAddress;

/**
 * Creates the wallet's request builders, so that the provider can be given another factory.
 */
public class WalletRequestFactory {
    public UserAddress.Builder newUserAddressBuilder() {
        return new UserAddress.Builder();
    }

    public h6.a_2.a_3 newPushRequestBuilder() {
        return new h6.a_2.a_3();
    }
}
