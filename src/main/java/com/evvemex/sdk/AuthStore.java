/*
 * Keeps the session in three places: the token on AuthInterceptor, card and offer lists in memory,
 * and SessionStore for whatever is persisted. PersistentAuthStore restores a stored token and JSON
 * lists when it is built. save overwrites the memory lists and the interceptor token, then writes
 * to SessionStore. clear resets the interceptor, the stored session and the okhttp Cache. Cards
 * and offers pass through the shared Gson as JSON strings.
 */
package com.evvemex.sdk;

import okhttp3.Cache;

import com.evvemex.sdk.model.CardModel;
import com.evvemex.sdk.model.OfferModel;

import java.io.IOException;
import java.util.List;

import com.google.gson.Gson;

interface AuthStore {

    void clear();
    void save(String refreshToken, String token,
              List<CardModel> cards, List<OfferModel> offers,
              boolean persist);

    final class PersistentAuthStore implements AuthStore {

        private final AuthInterceptor authInterceptor;
        private final SessionStore tokenStorage;
        private final Cache cache;
        private final SdkLogger logger;
        private final Gson gson;
        /**
         * Filled from SessionStore in the constructor or replaced by save. Null when nothing was
         * stored or when save was given null.
         */
        private List<CardModel> cachedCards;
        private List<OfferModel> cachedOffers;

        PersistentAuthStore(AuthInterceptor authInterceptor, SessionStore tokenStorage, Cache cache,
                            SdkLogger logger, Gson gson) {

            this.authInterceptor = authInterceptor;
            this.tokenStorage = tokenStorage;
            this.cache = cache;
            this.logger = logger;
            this.gson = gson;
            // Restore the persisted session
            String token = tokenStorage.getToken();
            // Without a stored token the interceptor is left as it was; nothing is reset to null
            // here.
            if (token != null) {
                authInterceptor.setAuthorization(token);
            }
            String cardString = tokenStorage.getCards();
            if (cardString != null) {
                // The anonymous TypeToken keeps the List<CardModel> element type, so Gson builds
                // CardModel objects rather than generic maps. Offers below use the same pattern.
                cachedCards = gson.fromJson(cardString, new com.google.gson.reflect.TypeToken<List<CardModel>>(){}.getType());
            }
            String offerString = tokenStorage.getOffers();
            if (offerString != null) {
                cachedOffers = gson.fromJson(offerString, new com.google.gson.reflect.TypeToken<List<OfferModel>>(){}.getType());
            }
        }

        @Override
        public void clear() {
            authInterceptor.setAuthorization(null);
            tokenStorage.clearSession();
            try {
                // An eviction failure is only logged. The interceptor and the stored session are
                // already cleared by this point, so they stay cleared.
                cache.evictAll();
            } catch (IOException e) {
                logger.logException("Error flushing cache", e);
            }
            logger.logDebug("Authorization token cleared");
        }

        @Override
        public void save(String refreshToken, String token,
                         List<CardModel> cards, List<OfferModel> offers,
                         boolean persist) {
            cachedCards = cards;
            cachedOffers = offers;
            authInterceptor.setAuthorization(token);
            // The refresh token is always handed over. With persist false, the token and both
            // lists go as null, so only memory and the interceptor keep them. A list is serialized
            // only when it is non-null and persist is true.
            tokenStorage.saveSession(refreshToken,
                    persist ? token : null,
                    (cards != null && persist) ? gson.toJson(cards) : null,
                    (offers != null && persist) ? gson.toJson(offers) : null);
            logger.logDebug("Authorization token set, persisted: " + persist);
        }

    }

}
