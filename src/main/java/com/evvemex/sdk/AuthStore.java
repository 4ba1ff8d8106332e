package com.evvemex.sdk;

import cd.c_2;

import com.evvemex.sdk.model.CardModel;
import com.evvemex.sdk.model.OfferModel;

import java.io.IOException;
import java.util.List;

import o8.f_2;

/**
 * Current session: authorization value, stored tokens, and cached cards and offers.
 */
interface AuthStore {

    void clear();
    void save(String refreshToken, String token,
              List<CardModel> cards, List<OfferModel> offers,
              boolean persist);

    final class PersistentAuthStore implements AuthStore {

        private final AuthInterceptor prefs;
        private final SessionStore tokenStorage;
        private final c_2 cache;
        private final SdkLogger logger;
        private final f_2 gson;
        private List<CardModel> cachedCards;
        private List<OfferModel> cachedOffers;

        /**
         * Restores the token, cards and offers from SessionStore. A missing value leaves its field
         * null and no authorization set.
         */
        PersistentAuthStore(AuthInterceptor prefs, SessionStore tokenStorage, c_2 cache,
                            SdkLogger logger, f_2 gson) {

            this.prefs = prefs;
            this.tokenStorage = tokenStorage;
            this.cache = cache;
            this.logger = logger;
            this.gson = gson;
            // Restore the persisted session
            String token = tokenStorage.getToken();
            if (token != null) {
                prefs.setAuthorization(token);
            }
            String cardString = tokenStorage.getCards();
            if (cardString != null) {
                cachedCards = gson.i(cardString, new t8.a_2<List<CardModel>>(){}.e());
            }
            String offerString = tokenStorage.getOffers();
            if (offerString != null) {
                cachedOffers = gson.i(offerString, new t8.a_2<List<OfferModel>>(){}.e());
            }
        }

        @Override
        public void clear() {
            prefs.setAuthorization(null);
            tokenStorage.clearSession();
            try {
                cache.e();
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
            prefs.setAuthorization(token);
            tokenStorage.saveSession(refreshToken,
                    persist ? token : null,
                    (cards != null && persist) ? gson.q(cards) : null,
                    (offers != null && persist) ? gson.q(offers) : null);
            logger.logDebug("Authorization token set, persisted: " + persist);
        }

    }

}
