/*
 * Requests a card's DIP from the backend, turns it into a CardInfo, and opens DipActivity to show
 * it. For processor "au" it sends a fresh random 32-byte key, then decrypts the returned payload
 * with an AES key derived from that key and parses card number, expiry and CVV. A response with no
 * dip but a cardUrl becomes a DipModelUs of URLs and text instead. The appearance passed to
 * startDipActivity is kept in a field that a lifecycle callback, registered in the constructor,
 * hands to each new DipActivity. It also loads bitmaps off the main thread and builds a JavaScript
 * URL that styles the card page.
 */
package com.evvemex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.evvemex.sdk.model.DipModel;
import com.evvemex.sdk.model.DipModelUs;
import com.evvemex.sdk.model.DipRequestModelAu;
import com.evvemex.sdk.model.DipRequestModelUs;
import com.evvemex.sdk.model.DipResponseModel;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import api.CardAppearance;
import api.CardInfo;

import util.ActivityLifecycleCallbacksAdapter;

interface DipManager {
    Single<Bitmap> loadImage(String url);
    String buildStyleScript(int accentColor);
    Single<CardInfo> getAccountDip(String clientId, String cardId, String processor);
    void startDipActivity(Activity activity, CardAppearance appearance, View sharedView, String clientId, String cardId, String processor);
    void clear();

    class DipManagerImpl  extends SdkBase implements DipManager {
        private static final Charset UTF8 = Charset.forName("UTF-8");

        private final SecureRandom random;
        /**
         * Sent in the body of AU requests; an AU call throws if this or hmacSecret is empty.
         */
        private final String appKey;
        /**
         * Base64 text, decoded on each computeHmacKey call into the HMAC-SHA256 key.
         */
        private final String hmacSecret;

        /**
         * Shared between startDipActivity and the lifecycle callback; it is null until the first
         * start and again after clear.
         */
        private CardAppearance appearance;

        DipManagerImpl(Context appContext, DipApiService apiService, Scheduler ioScheduler,
                       Scheduler mainScheduler, ResponseErrorHandler errorHandler, SdkLogger logger,
                       String appKey, String hmacSecret,
                       SecureRandom random) {
            super(apiService, ioScheduler, mainScheduler, errorHandler, logger);
            this.appKey = appKey;
            this.hmacSecret = hmacSecret;
            this.random = random;

            // The cast requires an Application context and throws ClassCastException otherwise.
            // The listener hands the current appearance to each DipActivity as it is created, since
            // the Intent carries only strings and the colour.
            Application application = (Application)appContext;
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Every other activity of the app passes through the same callback and is
                    // ignored.
                    if (activity instanceof DipActivity) {
                        DipActivity dipActivity = (DipActivity)activity;
                        dipActivity.setDependencies(DipManagerImpl.this, appearance, logger);
                    }
                }
            });
        }

        @Override
        public void clear() {
            // Activities created after this receive a null appearance.
            appearance = null;
        }

        @Override
        public Single<Bitmap> loadImage(String imageUrl) {
            // Downloads on ioScheduler and delivers on mainScheduler; a bad URL or connection
            // failure arrives as onError, and an undecodable stream makes decodeStream return
            // null, which RxJava's map reports as a NullPointerException error.
            return Single.just(imageUrl)
                .map(url -> downloadBitmap(url, imageUrl))
                .subscribeOn(ioScheduler)
                .observeOn(mainScheduler);
        }

        @Override
        public String buildStyleScript(int accentColor) {
            // Drops the alpha byte, so an ARGB value such as 0xFF3366CC becomes 0x3366CC and
            // prints as #3366CC.
            accentColor &= 0xffffff;

            // %06X pads to six uppercase hex digits, so 0x00FF00 prints as #00FF00 rather than
            // #FF00.
            String source = String.format(
                    ".cardInfoElement { color: #%06X !important; font-family: roboto !important; }",
                    accentColor);

            byte[] sourceBytes = source.getBytes(UTF8);
            // NO_WRAP keeps the base64 on one line so it fits inside the single-quoted JavaScript
            // string.
            String encodedSource = Base64.encodeToString(sourceBytes, Base64.NO_WRAP);

            // Injects the stylesheet into the page head; the CSS is passed base64-encoded
            return "javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encodedSource + "');" +
                    "parent.appendChild(style)" +
                    "})()";
         }

        @Override
        public Single<CardInfo> getAccountDip(String clientId, String cardId, String processor) {
            // Each call keeps its own request key, so overlapping calls decode with their own.
            final byte[] dipKey = new byte[32];
            // requestDip runs while the Single is assembled, so a missing-key
            // IllegalStateException reaches the caller directly rather than through onError; the
            // key bytes are filled before the request goes out and are read by the map step after
            // the response.
            return applySchedulers(requestDip(clientId, cardId, processor, dipKey))
                    .map(model -> toDipModel(model, dipKey));
        }

        @Override
        public void startDipActivity(Activity parentActivity, CardAppearance appearance, View sharedView, String clientId, String cardId, String processor) {
            // Set before the activity starts, so onActivityCreated passes this appearance rather
            // than an earlier one.
            this.appearance = appearance;

            Intent intent = new Intent(parentActivity, DipActivity.class);
            intent.putExtra("cid", clientId);
            intent.putExtra("eaid", cardId);
            intent.putExtra("processor", processor);
            intent.putExtra("accentColor", resolveAccentColor(appearance, parentActivity));

            // With a shared view, that view animates into DipActivity as a shared element under
            // the dipTransitionName string; without one, the activity opens with the default
            // animation.
            if (sharedView != null) {
                String transitionName = parentActivity.getString(R.string.dipTransitionName);
                ViewCompat.setTransitionName(sharedView, transitionName);

                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(parentActivity, sharedView, transitionName).toBundle();
                parentActivity.startActivity(intent, options);
            }
            else {
                parentActivity.startActivity(intent);
            }
        }

        /**
         * The try-with-resources closes the stream even when decoding throws.
         */
        private static Bitmap downloadBitmap(String baseUrl, String imageUrl) throws Exception {
            URL url = new URL(imageUrl);
            try (InputStream stream = url.openConnection().getInputStream()) {
                return BitmapFactory.decodeStream(stream);
            }
        }

        private CardInfo toDipModel(DipResponseModel response, byte[] dipKey) throws Exception {
            // A response with both dip and cardUrl set still takes the decryption path.
            if (response.dip == null && response.cardUrl != null) {
                return new DipModelUs(response.cardUrl, response.termsUrl, response.cardBackText, response.securityCode);
            }

            return decodeDipPayload(response.dip, dipKey);
        }

        private DipModel decodeDipPayload(String payload, byte[] dipKey) {
            // An empty payload decodes to no bytes, so raw[0] throws
            // ArrayIndexOutOfBoundsException; only a first byte above 1 is rejected as a version.
            byte[] raw = Base64.decode(payload, Base64.DEFAULT);
            byte version = raw[0];
            if (version > 1) {
                throw new IllegalStateException("DIP payload version " + version + "is not supported");
            }

            try {
                byte[] key = computeHmacKey(dipKey);
                byte[] data = decryptDipPayload(key, raw);
                return parseDipData(data);
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException |
                     InvalidAlgorithmParameterException | BadPaddingException |
                     IllegalBlockSizeException e) {
                throw new IllegalStateException("Unable to decrypt DIP", e);
            }
            finally {
                // Runs on success and on failure, so the request key is wiped after one decode
                // attempt.
                Arrays.fill(dipKey, (byte) 0);
            }
        }

        private DipModel parseDipData(byte[] decryptedPayload) {
            // find() takes the first match anywhere in the text, so "1234567812345678;072029;456"
            // yields card 1234567812345678, month 07, year 2029 and CVV 456, with any surrounding
            // bytes ignored.
            String pattern = "(\\d{16});(\\d{2})(\\d{4});(\\d{3})";
            String buffer = new String(decryptedPayload, UTF8);

            Pattern expression = Pattern.compile(pattern);
            Matcher matcher = expression.matcher(buffer);
            if (!matcher.find()) {
                throw new IllegalStateException("DIP data in unexpected format");
            }

            MatchResult result = matcher.toMatchResult();
            String cardNumber = result.group(1);
            String expiryMonth = result.group(2);
            String expiryYear = result.group(3);
            String cvv = result.group(4);

            return new DipModel(cardNumber, expiryMonth, expiryYear, cvv);
        }

        private byte[] decryptDipPayload(byte[] hmacKey, byte[] rawPayload) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
            // Byte 0 is the version, bytes 1-16 the IV, bytes 17-48 the ciphertext
            byte[] iv = Arrays.copyOfRange(rawPayload, 1, 17);
            // copyOfRange zero-fills past the end of a shorter array, so the ciphertext is always
            // 32 bytes, two AES blocks; anything after index 48 is ignored.
            byte[] data = Arrays.copyOfRange(rawPayload, 17, 49);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The 32-byte HMAC-SHA256 output makes this an AES-256 key.
            SecretKeySpec key = new SecretKeySpec(hmacKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            return cipher.doFinal(data);
        }

        // The AES key is the HMAC of the random request key under the configured secret
        private byte[] computeHmacKey(byte[] dipKey) throws NoSuchAlgorithmException, InvalidKeyException {
            Mac hmac = Mac.getInstance("HmacSHA256");
            SecretKeySpec key = new SecretKeySpec(Base64.decode(hmacSecret, Base64.DEFAULT), "HmacSHA256");
            hmac.init(key);
            return hmac.doFinal(dipKey);
        }

        private Single<retrofit2.Response<DipResponseModel>> requestDip(String clientId, String cardId, String processor, byte[] dipKey) {
            // The match is exact and case-sensitive, so "AU" or null takes the US route.
            boolean isAu = "au".equals(processor);
            if (isAu && isKeyMissing()) {
                throw new IllegalStateException("SDK must be configured with Application Key in order to call getAccountDip");
            }

            return isAu
                ? apiService.getDipAu(new DipRequestModelAu(appKey, generateDipKey(dipKey)), clientId, cardId, processor)
                : apiService.getDipUs(new DipRequestModelUs(), clientId, cardId, processor);
        }

        /**
         * Fills the request's 32-byte key with fresh random bytes per AU request. It is kept for
         * deriving the decryption key and sent base64 on one line (flag 2 means no wrapping).
         */
        private String generateDipKey(byte[] dipKey) {
            random.nextBytes(dipKey);
            return Base64.encodeToString(dipKey, Base64.NO_WRAP);
        }

        private boolean isKeyMissing() {
            // A null or empty value for either one counts as missing.
            return TextUtils.isEmpty(appKey) || TextUtils.isEmpty(hmacSecret);
        }
    }
}
