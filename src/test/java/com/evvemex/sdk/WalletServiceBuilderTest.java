/*
 * Checks that WalletServiceBuilder builds once a subscription key is set and throws
 * IllegalArgumentException with a fixed message when none is.
 */
package com.evvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletServiceBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buildsServiceWithSubscriptionKey() {
        assertNotNull(new WalletService.WalletServiceBuilder(app).setSubscriptionKey("key").build());
    }

    @Test
    public void buildWithoutKeyFails() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new WalletService.WalletServiceBuilder(app).build());
        assertEquals("Please provide a subscription key for the EML API", e.getMessage());
    }
}
