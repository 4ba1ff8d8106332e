package com.evvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.samsungpay.v2.SamsungPayStandIn;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;

import org.junit.Test;

import java.io.IOException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import errors.ProvisionException;
import io.reactivex.observers.TestObserver;

public class SamsungPayJobsTest extends GatewayTestBase {

    private WalletService samsung() {
        return signedIn(builder().setSamsungAppId("sample-samsung-app"));
    }

    private static int firstStatus(WalletService service, api.Card card) {
        // take(1) ends the otherwise open status stream after its first value, so await can
        // return.
        return await(service.resolveStatus(card, 2).take(1).test()).values().get(0);
    }

    private ProvisionException statusError(WalletService service, int type) {
        TestObserver<Integer> observer = await(service.checkStatus(AU_CARD, 2, type).test());
        observer.assertError(ProvisionException.class);
        return (ProvisionException) observer.errors().get(0);
    }

    @Test
    public void statusFollowsSamsungPayAndTheGatewaysWalletReference() {
        // Each call builds and signs in a fresh service. The AU card reads 3 only once SCARD-1001
        // is in the wallet, and setStatus(0, -1) turns the read into 0.
        assertEquals(1, firstStatus(samsung(), AU_CARD));
        assertEquals(1, firstStatus(samsung(), US_CARD));
        SamsungPayStandIn.addCard("SCARD-1001");
        assertEquals(3, firstStatus(samsung(), AU_CARD));
        SamsungPayStandIn.setStatus(0, -1);
        assertEquals(0, firstStatus(samsung(), AU_CARD));
    }

    @Test
    public void statusErrorsAreResolvedThroughSamsungPay() {
        WalletService service = samsung();
        SamsungPayStandIn.setStatus(1, -357);
        // Reason -357 gives resolution 1 with the update label. Calling checkStatus with
        // resolution 1 then fails with resolution 4 and opens the update page.
        ProvisionException update = statusError(service, 4);
        assertEquals(1, update.getResolution());
        assertEquals(app.getString(R.string.updateRequiredAction), update.getActionLabel());
        assertEquals(4, statusError(service, 1).getResolution());
        assertTrue(SamsungPayStandIn.updatePageOpened());

        SamsungPayStandIn.setStatus(1, -356);
        // Reason -356 gives resolution 2 with the setup label. Resolution 2 activates Samsung Pay,
        // after which the status reads 1.
        ProvisionException setup = statusError(service, 4);
        assertEquals(2, setup.getResolution());
        assertEquals(app.getString(R.string.setupRequiredAction), setup.getActionLabel());
        assertEquals(4, statusError(service, 2).getResolution());
        assertTrue(SamsungPayStandIn.activated());
        assertEquals(1, firstStatus(service, AU_CARD));
    }

    @Test
    public void provisionedCardIsAddedToTheWallet() throws Exception {
        WalletService service = samsung();
        TestObserver<Integer> status = values(service.resolveStatus(AU_CARD, 2).test(), 1);
        await(service.provisionCard(AU_CARD, 2, "My card").test()).assertComplete();
        values(status, 2).assertValues(1, 3);
        AddCardInfo added = SamsungPayStandIn.addCardRequests().get(0);
        assertEquals("DEBIT", added.getCardType());
        assertEquals("MC", added.getCardBrand());
        // the gateway's token for wallet "samsung": HMAC of "eaid:wallet:card number" under its secret
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode("wk4vZ9OrEBp+lt6PoDPyQmnA5gxGB+LtG1UjEI3p+ur="), "HmacSHA256"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal("EA1001:samsung:5123456789012346".getBytes())),
                added.getProvisionPayload());
        assertEquals(1, SamsungPayStandIn.cards().size());
    }

    @Test
    public void addCardFailuresReachTheStatusStream() {
        WalletService service = samsung();
        // Each row holds a status code, a reason and the expected message resource, or null where
        // the stream should fail with IOException.
        Object[][] cases = {{-1, -506, R.string.addCardError506}, {-1, -500, R.string.addCardError500},
                {-1, -1, R.string.samsungPayError}, {-21, 0, null}};
        for (Object[] c : cases) {
            SamsungPayStandIn.failAddCard((Integer) c[0], (Integer) c[1]);
            TestObserver<Integer> status = values(service.resolveStatus(AU_CARD, 2).test(), 1);
            // provisionCard completes even when adding fails; the failure ends the status stream
            // instead.
            await(service.provisionCard(AU_CARD, 2, "My card").test()).assertComplete();
            if (c[2] == null) {
                await(status).assertError(IOException.class);
            } else {
                await(status).assertError(e -> e.getMessage().equals(app.getString((Integer) c[2])));
            }
        }
        // The US card fails with the card-not-found text.
        await(service.provisionCard(US_CARD, 2, "My card").test())
                .assertError(e -> e.getMessage().equals(app.getString(R.string.cardNotFound)));
    }
}
