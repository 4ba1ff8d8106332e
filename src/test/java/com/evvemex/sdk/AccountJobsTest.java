package com.evvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import api.Transaction;
import api.TransactionList;
import errors.ApiException;
import io.reactivex.observers.TestObserver;

public class AccountJobsTest extends GatewayTestBase {

    private static Date date(String day) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // UTC makes each day parse to the same instant whatever the machine's time zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(day);
    }

    /**
     * Fails the test unless the call ended with an ApiException, then returns that first error so
     * its fields can be checked.
     */
    private static ApiException apiError(TestObserver<?> observer) {
        observer.assertError(ApiException.class);
        return (ApiException) observer.errors().get(0);
    }

    @Test
    public void provisionTokenStoresAuthorizationAndRegistersDevice() {
        WalletService service = builder().build();
        await(service.getProvisionToken(TOKEN, "refresh").test()).assertComplete();
        assertEquals(1, gateway.devices().size());
        // the stored authorization is sent from now on
        await(service.createCard(AU_CARD, "EA1001").test()).assertComplete();
    }

    @Test
    public void failedDeviceRegistrationStillCompletes() {
        WalletService service = builder().build();
        // With an unknown token, sign-in still completes but no device is recorded, so a failed
        // registration does not fail the call.
        await(service.getProvisionToken("Bearer unknown", "refresh").test()).assertComplete();
        assertTrue(gateway.devices().isEmpty());
    }

    @Test
    public void transactionsAreFilteredByDateAndPaged() throws Exception {
        WalletService service = signedIn(builder());
        TestObserver<TransactionList> observer =
                await(service.getTransactions(AU_CARD, 1, 2, date("2026-01-10"), date("2026-03-31")).test());
        observer.assertComplete();
        List<String> ids = new ArrayList<>();
        for (Transaction transaction : observer.values().get(0).getTransactions()) {
            ids.add(transaction.getId());
        }
        // four lie between the dates, newest first; the page skips one and holds two
        assertEquals(java.util.Arrays.asList("T1001-4", "T1001-3"), ids);
    }

    @Test
    public void activateAndDeactivateRecordTheCardState() {
        WalletService service = signedIn(builder());
        await(service.createCard(US_CARD, "EA2002").test()).assertComplete();
        assertEquals("active", gateway.accountState("EA2002"));
        await(service.deactivateCard(US_CARD, 3).test()).assertComplete();
        assertEquals("deactivated:3", gateway.accountState("EA2002"));
    }

    @Test
    public void errorBodyDescriptionReachesTheApiException() {
        WalletService service = signedIn(builder());
        ApiException error = apiError(await(service.createCard(
                new com.evvemex.sdk.model.CardModel("C100", null, "EA404", "au"), "EA404").test()));
        assertEquals("Account not found", error.getUserMessage());
        assertFalse(error.isBlocked());
    }

    @Test
    public void requestsWithoutAuthorizationOrWithAWrongKeyAreRefused() throws Exception {
        // A service that never signed in sends no authorization and is refused.
        ApiException unauthorized = apiError(await(builder().build()
                .getTransactions(AU_CARD, 0, 10, date("2026-01-01"), date("2026-12-31")).test()));
        assertEquals("Not authorized", unauthorized.getUserMessage());

        // A wrong subscription key does not stop sign-in from completing, but the next call is
        // refused with "Invalid API key".
        WalletService wrongKey = new WalletService.WalletServiceBuilder(app).setSubscriptionKey("wrong").build();
        await(wrongKey.getProvisionToken(TOKEN, "refresh").test()).assertComplete();
        ApiException invalidKey = apiError(await(wrongKey.createCard(AU_CARD, "EA1001").test()));
        assertEquals("Invalid API key", invalidKey.getUserMessage());
    }
}
