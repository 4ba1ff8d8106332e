/*
 * Persists the signed-in session and the device id as strings under fixed keys in one private
 * SharedPreferences file. saveSession wipes the previous user's data when the username changes,
 * then writes the new name and, only when a token is given, the token, cards and offers.
 * clearSession removes just token, cards and offers, keeping the username and device id. Writes
 * use apply, so readers see them at once while the disk write happens later.
 */
package com.evvemex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

interface SessionStore {
    String getDeviceId();
    String getOffers();
    void saveSession(String username, String token, String cards, String offers);
    void saveDeviceId(String deviceId);
    void clearSession();
    String getToken();
    String getCards();

    final class SharedPrefsSessionStore implements SessionStore {
        private final SharedPreferences prefs;

        SharedPrefsSessionStore(Context context) {
            prefs = context.getSharedPreferences(
                "eml_sdk_shared_prefs",
                Context.MODE_PRIVATE
            );
        }

        @Override
        public String getDeviceId() {
            return prefs.getString("device_id", null);
        }

        @Override
        public String getOffers() {
            return prefs.getString("offers", null);
        }

        @Override
        public void saveSession(String username, String token, String cards, String offers) {
            SharedPreferences.Editor editor = prefs.edit();
            // Since "" is the fallback, a first save clears nothing harmful; switching from
            // "userA" to "userB" wipes userA's token, cards, offers and terms version before
            // writing.
            String currentUser = prefs.getString("username", "");

            if (!currentUser.equals(username)) {
                clearAll(editor);
            }

            editor.putString("username", username);

            // With a null token, the previous token, cards and offers stay for the same user, or
            // were already removed for a changed one.
            if (token != null) {
                editor.putString("token", token)
                        .putString("cards", cards)
                        .putString("offers", offers);
            }

            editor.apply();
        }

        @Override
        public void saveDeviceId(String deviceId) {
            prefs.edit().putString("device_id", deviceId).apply();
        }

        @Override
        public void clearSession() {
            SharedPreferences.Editor editor = prefs.edit();
            clearCredentials(editor);
            editor.apply();
        }

        @Override
        public String getToken() {
            return prefs.getString("token", null);
        }

        @Override
        public String getCards() {
            return prefs.getString("cards", null);
        }

        private void clearCredentials(SharedPreferences.Editor editor) {
            editor.remove("token");
            editor.remove("cards");
            editor.remove("offers");
        }

        /**
         * device_id is not removed here, so the identifier survives user switches.
         */
        private void clearAll(SharedPreferences.Editor editor) {
            clearCredentials(editor);
            editor.remove("agreed_terms_version");
            editor.remove("username");
            editor.remove("wallet_ref_");
        }
    }
}
