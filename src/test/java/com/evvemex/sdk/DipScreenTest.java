package com.evvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvemex.sdk.model.CardDisplayModel;
import com.evvemex.sdk.model.CardModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import api.Card;
import api.CardAppearance;

public class DipScreenTest extends GatewayTestBase {
    private static final String HMAC_SECRET = "wk4vZ9OrEBp+lt6PoDPyQmnA5gxGB+LtG1UjEI3p+ur=";

    private WalletService auService() {
        return signedIn(builder().setCompanyAndProcessor("sample-app-key", HMAC_SECRET));
    }

    /** Opens the card-details screen as a host does and runs it until the details have loaded. */
    private static DipActivity open(WalletService service, Card card, CardAppearance appearance) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        service.showCardView(card, host, appearance, null);
        DipActivity screen = Robolectric.buildActivity(DipActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The second condition ends the wait for a US card, whose web container is shown, even if
        // the progress bar stays visible.
        until(() -> !shown(screen, R.id.progressBar) || shown(screen, R.id.webContainer));
        return screen;
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a view and lets its animations finish. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling one second of looper time lets posted animations finish, so the checks that
        // follow see the final visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void auCardDetailsAreDecryptedAndShown() {
        DipActivity screen = open(auService(), AU_CARD, null);
        // The decrypted number is grouped in fours, the expiry reads MM/YY, and the CVV stands
        // alone.
        assertEquals("5123 4567 8901 2346", text(screen, R.id.frontNumber));
        assertEquals("07/31", text(screen, R.id.frontExpiry));
        assertEquals("456", text(screen, R.id.backCvv));
        assertTrue(shown(screen, R.id.frontContainer));
        assertFalse(shown(screen, R.id.errorText));
        // no appearance: the placeholder image and the backColor text
        ImageView image = screen.findViewById(R.id.cardImageTarget);
        // With no appearance given, the dipview drawable is the placeholder image and the number
        // is drawn in backColor.
        assertEquals(R.drawable.dipview, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(screen, R.color.backColor),
                ((TextView) screen.findViewById(R.id.frontNumber)).getCurrentTextColor());
    }

    @Test
    public void usCardIsShownAsTheWebCardStyledInTheForegroundColour() {
        CardAppearance appearance = new CardDisplayModel.Builder().cardForegroundColor(0xFF3366CC).build();
        DipActivity screen = open(signedIn(builder()), US_CARD, appearance);
        WebView web = screen.findViewById(R.id.webView);
        // The web card URL is the base URL, then "card/", then the external account id.
        assertEquals(gateway.baseUrl() + "card/EA2002", shadowOf(web).getLastLoadedUrl());
        assertEquals("Card ending in 1528", text(screen, R.id.webTitle));
        assertEquals("Sample card back text for the US card.", text(screen, R.id.webDescription));
        TextView terms = screen.findViewById(R.id.termsLink);
        // The terms link is underlined, and clicking it starts an intent whose data is the terms
        // URL.
        assertTrue((terms.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        terms.performClick();
        assertEquals("https://example.com/terms/us", shadowOf(screen).getNextStartedActivity().getDataString());

        // once the page has loaded, the style script is run in it
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String script = shadowOf(web).getLastLoadedUrl();
        String css = new String(Base64.decode(script.replaceAll(".*atob\\('([^']*)'.*", "$1"), 0));
        // The colour appears as #3366CC, without its alpha byte.
        assertTrue(css, css.contains("color: #3366CC"));
    }

    @Test
    public void twoAuScreensOpenedTogetherEachDecryptTheirDetails() {
        WalletService service = auService();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        service.showCardView(AU_CARD, host, null, null);
        service.showCardView(AU_CARD, host, null, null);
        // both requests go out before either response is decoded
        ActivityController<DipActivity> first = Robolectric.buildActivity(DipActivity.class, shadowOf(host).getNextStartedActivity()).create();
        ActivityController<DipActivity> second = Robolectric.buildActivity(DipActivity.class, shadowOf(host).getNextStartedActivity()).create();
        for (ActivityController<DipActivity> screen : Arrays.asList(first, second)) {
            screen.start().postCreate(null).resume().visible();
            until(() -> !shown(screen.get(), R.id.progressBar));
            assertEquals("5123 4567 8901 2346", text(screen.get(), R.id.frontNumber));
        }
    }

    @Test
    public void aScreenStartedWithoutExtrasFinishesAndIsDestroyed() {
        builder().build();
        // With no intent extras, the screen finishes inside create, and destroy must still run
        // without error.
        ActivityController<DipActivity> screen = Robolectric.buildActivity(DipActivity.class).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void auDetailsWithoutTheKeysThrow() {
        WalletService service = signedIn(builder());
        // signedIn without setCompanyAndProcessor leaves no keys, so opening an AU card throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> open(service, AU_CARD, null));
    }

    @Test
    public void failedLoadsAndNewerPayloadVersionsShowTheLoadError() {
        WalletService service = auService();
        // An unknown account shows the load-error text.
        DipActivity unknown = open(service, new CardModel("C100", null, "EA404", "au"), null);
        assertEquals("The card details could not be loaded.", text(unknown, R.id.errorText));
        assertTrue(shown(unknown, R.id.errorText));

        gateway.setDipVersion(2);
        DipActivity newer = open(service, AU_CARD, null);
        assertTrue(shown(newer, R.id.errorText));
        assertEquals("", text(newer, R.id.frontNumber));
    }

    @Test
    public void tapsFlipTheCardTheBackCopiesAndClosingFlipsBeforeFinishing() {
        DipActivity screen = open(auService(), AU_CARD, null);
        // The first tap flips to the back, the second flips back to the front, and the third flips
        // to the back again so that the copy taps hit visible back fields.
        tap(screen, R.id.cardImage);
        assertFalse(shown(screen, R.id.frontContainer));
        for (int id : new int[] {R.id.backContainer, R.id.backNumber, R.id.backExpiry, R.id.backCvv}) {
            assertTrue(shown(screen, id));
        }
        tap(screen, R.id.cardImage);
        assertTrue(shown(screen, R.id.frontContainer));
        assertFalse(shown(screen, R.id.backContainer));
        tap(screen, R.id.cardImage);

        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        // Each tap on a back field copies the text it shows to the clipboard, followed by a
        // "Copied" toast.
        for (int id : new int[] {R.id.backNumber, R.id.backExpiry, R.id.backCvv}) {
            tap(screen, id);
            assertEquals(text(screen, id), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // Closing first flips the card to the front. The screen finishes only after that
        // animation, so isFinishing is false right after the click and true once a second has been
        // idled.
        screen.findViewById(R.id.closeButton).performClick();
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertTrue(shown(screen, R.id.frontContainer));
    }
}
