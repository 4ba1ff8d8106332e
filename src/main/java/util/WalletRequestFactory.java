package util;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

/**
 * Creates the wallet's request builders, so that the provider can be given another factory.
 */
public class WalletRequestFactory {
    public UserAddress.Builder newUserAddressBuilder() {
        return new UserAddress.Builder();
    }

    public PushTokenizeRequest.Builder newPushRequestBuilder() {
        return new PushTokenizeRequest.Builder();
    }
}
