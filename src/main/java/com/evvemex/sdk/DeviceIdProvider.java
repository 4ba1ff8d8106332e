/*
 * Supplies a stable device identifier. It checks the in-memory cache first, then the SessionStore,
 * and only when both are empty does it create a random UUID and save it back so later runs reuse
 * it.
 */
package com.evvemex.sdk;

import java.util.UUID;

interface DeviceIdProvider {
    String getDeviceId();

    class DefaultDeviceIdProvider implements DeviceIdProvider {
        private final SessionStore store;
        private String cachedDeviceId;

        public DefaultDeviceIdProvider(SessionStore store) {
            this.store = store;
        }

        @Override
        public String getDeviceId() {
            if (cachedDeviceId == null) {
                cachedDeviceId = store.getDeviceId();

                if (cachedDeviceId == null) {
                    cachedDeviceId = generateDeviceId();
                    // Saved before returning, so the next process start reads this same id from
                    // the store.
                    store.saveDeviceId(cachedDeviceId);
                }
            }

            return cachedDeviceId;
        }

        private String generateDeviceId() {
            return UUID.randomUUID().toString();
        }
    }
}
