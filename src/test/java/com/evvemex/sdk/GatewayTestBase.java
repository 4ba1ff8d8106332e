package com.evvemex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evvemex.sdk.model.CardModel;
import com.google.android.gms.tapandpay.WalletStandIn;
import com.samsung.android.sdk.samsungpay.v2.SamsungPayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import gateway.GatewayStandIn;
import io.reactivex.observers.BaseTestConsumer;
import io.reactivex.observers.TestObserver;

/**
 * Runs each test against a fresh stand-in gateway on this machine, with the device stand-ins reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {
    static final String API_KEY = "sample-api-key";
    static final String TOKEN = "Bearer sample-token";
    static final CardModel AU_CARD = new CardModel("C100", null, "EA1001", "au");
    static final CardModel US_CARD = new CardModel("C200", null, "EA2002", "us");

    GatewayStandIn gateway;
    Application app;

    @Before
    public void startGateway() throws IOException {
        gateway = new GatewayStandIn(0, new File("stubs/gateway/gateway-data.json"));
        gateway.start();
        // Set before any test body runs builder(), and cleared again in stopGateway so the address
        // never outlives this gateway.
        System.setProperty("evvemex.sdk.baseUrl", gateway.baseUrl());
        app = RuntimeEnvironment.getApplication();
        WalletStandIn.reset();
        SamsungPayStandIn.reset();
    }

    @After
    public void stopGateway() {
        gateway.stop();
        System.clearProperty("evvemex.sdk.baseUrl");
    }

    WalletService.WalletServiceBuilder builder() {
        return new WalletService.WalletServiceBuilder(app).setSubscriptionKey(API_KEY);
    }

    WalletService signedIn(WalletService.WalletServiceBuilder builder) {
        WalletService service = builder.build();
        // Waiting here for completion means every test starts with a session in place, and a
        // failed sign-in fails the test at this point.
        await(service.getProvisionToken(TOKEN, "refresh").test()).assertComplete();
        return service;
    }

    /** Runs the main looper, where results are delivered, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Ten-second limit. Each pass runs the queued main-looper tasks and then sleeps 5 ms,
        // which gives replies from other threads time to arrive before the next check.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    static <T extends BaseTestConsumer<?, ?>> T await(T observer) {
        // isTerminated holds on completion or error, so callers assert which one afterwards.
        until(observer::isTerminated);
        return observer;
    }

    /** Status streams stay open: runs until the observer has count values or has ended. */
    static <T> TestObserver<T> values(TestObserver<T> observer, int count) {
        until(() -> observer.valueCount() >= count || observer.isTerminated());
        return observer;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
