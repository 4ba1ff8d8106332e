/*
 * Fetches a card's number, expiry and security code through dipManager and shows them either as a
 * two-sided card that flips on tap, or as a web page when those details are incomplete.
 * setDependencies must run before onCreate, which subscribes to getAccountDip and hands the result
 * to renderCard or showLoadError. renderCard chooses showCardDetails or showWebCard, and both set
 * isDataLoaded, which gates user flips and what onResume does. flipCard tracks the visible side in
 * isBackSide. close either flips back to the front at double speed or ends at once, and both paths
 * end in onDipComplete, which clears dipManager and finishes.
 */
package com.evvemex.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import api.CardAppearance;
import api.CardInfo;

import util.ViewUtils;

/**
 * An Activity that shows the DIP card details, either as native card views or as a web page.
 */
public class DipActivity extends BaseActivity {

    /**
     * dipManager, appearance and the logger are set through setDependencies. onCreate uses
     * dipManager without a null check, so it has to be set before the activity is created.
     */
    private DipManager dipManager;
    /**
     * Optional. Each reader null-checks it and falls back to built-in resources.
     */
    private CardAppearance appearance;

    private TextView frontNumber, frontExpiry, frontCvv, frontHeader, frontFooter, backHeader;
    private TextView backNumber, backExpiry, backCvv, errorText;
    private TextView termsLink, webTitle, webHeader, webDescription;
    private View flipButton, frontContainer, backContainer, loadingView, cardPlaceholder, webContainer;
    private ImageView cardImage;
    private WebView webView;
    /**
     * Holds the latest flip so that a new flip can cancel it and pick up its progress.
     */
    private AnimatorSet flipAnimator;
    /**
     * isBackSide is true once the back is the chosen side. It is toggled when a flip starts, not
     * when it ends.
     */
    private boolean isBackSide, isDataLoaded;

    /**
     * Only TextViews are copied. The copied text is what the view shows, so a card number keeps
     * its grouping spaces, e.g. "1234 5678 9012 3456".
     */
    private void onCopyClick(View view) {
        if (view instanceof TextView) {
            String textToCopy = ((TextView) view).getText().toString();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // The clip label is left empty; only the text matters.
                ClipData clip = ClipData.newPlainText("", textToCopy);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copiedMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Example: availableWidth 1000, cardMaxWidth 800 and cardRatio 0.63 give width 800 and height
     * 504.
     */
    private void fitCardSize(View container, int availableWidth) {
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.cardRatio, outValue, true);
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.cardMaxWidth);
        float width = Math.min(availableWidth, maxWidth);
        float height = outValue.getFloat() * width;
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // The width still fills the parent; only the height comes from the capped width.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = (int) height;
        container.setLayoutParams(params);
    }

    /**
     * Starts the activity from the clicked view's context, so whichever app handles ACTION_VIEW
     * for the URL opens it.
     */
    private static void openUrl(String url, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        view.getContext().startActivity(intent);
    }

    /**
     * cardNumber must have at least 12 characters and expiryYear at least 2, or substring throws.
     * Digits after the twelfth all go into the last group.
     */
    private void showCardDetails(String cardNumber, String expiryMonth, String expiryYear,
                                 String cvv) {
        isDataLoaded = true;
        // pretty-format
        String formattedNumber = String.format(Locale.US, "%s %s %s %s",
                cardNumber.substring(0, 4),
                cardNumber.substring(4, 8),
                cardNumber.substring(8, 12),
                cardNumber.substring(12));
        // Takes the year from its third character on, so a four-character year keeps its last two
        // characters after the slash.
        String formattedExpiry = String.format(Locale.US, "%s/%s", expiryMonth, expiryYear.substring(2));
        frontNumber.setText(formattedNumber);
        backNumber.setText(formattedNumber);
        frontExpiry.setText(formattedExpiry);
        backExpiry.setText(formattedExpiry);
        frontCvv.setText(cvv);
        backCvv.setText(cvv);
        // show UI
        hideProgress();
        // Shows the side matching isBackSide, which is the front unless a flip has already been
        // made.
        setSideVisibility(!isBackSide);
        ViewUtils.fadeIn(cardImage);
        ViewUtils.fadeIn(loadingView);
        ViewUtils.fadeIn(cardPlaceholder);
        errorText.setVisibility(View.GONE);
    }

    /**
     * Called from the error callback of the image subscription in loadCardImage; the image view
     * keeps whatever it showed before.
     */
    private void logCardImageError(String url, Throwable t) throws Exception {
        logger.logException("Error loading card image from URL " + url, t);
    }

    /**
     * Used both as the error callback of getAccountDip in onCreate and by renderCard when nothing
     * usable came back.
     */
    private void showLoadError(Throwable error) {
        logger.logException("Error loading DIP: " + error.getMessage(), error);
        hideProgress();
        errorText.setText(R.string.loadError);
        flipButton.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        cardImage.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the loading view's space in the layout.
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void renderCard(CardInfo info) {
        // A missing value in any one of the four card fields sends the card down the web path,
        // even if the other three are present.
        if (info.getCardNumber() == null || info.getExpiryMonth() == null
                || info.getExpiryYear() == null || info.getSecurityCode() == null) {

            if (info.getWebUrl() == null) {
                showLoadError(new IllegalArgumentException(
                        "Neither card details nor web url were populated"));
            } else {
                // The security code is passed on as last4. On this path it may be null, in which
                // case showWebCard hides the title.
                showWebCard(info.getWebUrl(), info.getCardBackText(), info.getTermsUrl(),
                        info.getSecurityCode());
            }
        } else {
            showCardDetails(info.getCardNumber(), info.getExpiryMonth(), info.getExpiryYear(),
                    info.getSecurityCode());
        }
    }

    /**
     * With isClosing true, the flip runs before data has loaded and runs at double speed, and
     * onDipComplete runs when it ends.
     */
    private void flipCard(final boolean isClosing) {
        if (!isDataLoaded && !isClosing) {
            return;
        }
        // Example: a flip cancelled at play time 150 gives startTime 400 - 150 = 250. The new flip
        // then starts as far in as the old one had left to go, so the card turns back from where
        // it stood.
        int duration = 400;
        long startTime = 0;

        // if an animation is running, the new one starts at the time the running one had left
        if (flipAnimator != null && flipAnimator.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startTime = duration - flipAnimator.getCurrentPlayTime();
            } else {
                // AnimatorSet.getCurrentPlayTime() needs API 26, so use the alpha animation's
                // play time on older versions.
                for (Animator animator : flipAnimator.getChildAnimations()) {
                    if (animator.isRunning() && animator instanceof ObjectAnimator) {
                        ObjectAnimator objectAnimator = (ObjectAnimator) animator;
                        if (View.ALPHA.getName().equals(objectAnimator.getPropertyName())) {
                            startTime = duration - objectAnimator.getCurrentPlayTime();
                            break;
                        }
                    }
                }
            }
            flipAnimator.cancel();
        }
        // closing flips at double speed
        if (isClosing) {
            // Both values are halved, so the example 250 becomes 125 with a total of 200 and 100
            // per half.
            startTime /= 2;
            duration /= 2;
        }

        final View hidingView = isBackSide ? backContainer : frontContainer;
        // The front turns to +90 and the back to -90. The side coming in starts from the opposite
        // sign, so the rotation continues in one direction.
        float stopAt = (isBackSide ? -1 : 1) * 90.0f;
        ObjectAnimator firstAnim = ObjectAnimator.ofFloat(hidingView, View.ROTATION_Y, 0, stopAt)
                .setDuration(duration / 2);
        firstAnim.setInterpolator(new AccelerateInterpolator());
        firstAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // These start listeners read isBackSide when they fire, after the toggle below.
                // The first half therefore keeps the old side visible, and the second half
                // switches to the new one.
                setSideVisibility(isBackSide);
            }
        });

        final View showingView = isBackSide ? frontContainer : backContainer;
        float startAt = (isBackSide ? 1 : -1) * 90.0f;
        ObjectAnimator secondAnim = ObjectAnimator.ofFloat(showingView, View.ROTATION_Y,
                startAt, 0).setDuration(duration / 2);
        secondAnim.setInterpolator(new DecelerateInterpolator());
        secondAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setSideVisibility(!isBackSide);
            }
        });

        // Fades the loading view from 1 to 0 and back to 1 over the whole flip, or leaves it at 0
        // when closing.
        ObjectAnimator loadAnim = ObjectAnimator.ofFloat(loadingView, View.ALPHA,
                1, 0, isClosing ? 0 : 1).setDuration(duration);
        loadAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        // secondAnim runs after firstAnim. loadAnim starts together with firstAnim but lasts the
        // full duration, so it spans both halves.
        set.play(firstAnim).before(secondAnim).with(loadAnim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            set.setCurrentPlayTime(startTime);
        } else {
            // Workarounds for Android 25 and older. We need to set the current play times since
            // the math above will produce times greater than duration.
            firstAnim.setCurrentPlayTime(Math.min(startTime, firstAnim.getDuration()));
            // Splits the offset across the two halves. With startTime 250 and halves of 200,
            // firstAnim is set to 200 (finished) and secondAnim to 50.
            secondAnim.setCurrentPlayTime(Math.max(0, startTime - firstAnim.getDuration()));
            loadAnim.setCurrentPlayTime(startTime);
        }
        if (isClosing) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only closing flips finish the screen, once the set ends.
                    onDipComplete();
                }
            });
        }
        flipAnimator = set;
        // Toggled before start so that the listeners and any later flip see the side being turned
        // to.
        isBackSide = !isBackSide;

        set.start();
    }

    private void onFlipClicked(View view) {
        flipCard(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebCard(String url, String footer, String termsUrl, String last4) {
        // isDataLoaded is set before the null check, so flips and onResume treat the data as
        // loaded even without a web view.
        isDataLoaded = true;
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed because injectCss runs a script built by dipManager through
        // loadUrl.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webView.setInitialScale(100);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page load, including later navigations inside the web
                // view, so each one gets restyled.
                injectCss();
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(url);

        if (last4 == null) {
            webTitle.setVisibility(View.GONE);
        } else {
            // The title text is built from the cardEndingFormat string with last4 as its argument.
            webTitle.setText(getString(R.string.cardEndingFormat, last4));
            webTitle.setVisibility(View.VISIBLE);
        }
        if (termsUrl == null) {
            termsLink.setVisibility(View.GONE);
        } else {
            termsLink.setText(R.string.termsLabel);
            termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            termsLink.setVisibility(View.VISIBLE);
            // The lambda captures termsUrl, so each tap opens the URL given in this call.
            termsLink.setOnClickListener(v -> openUrl(termsUrl, v));
        }
        if (footer == null) {
            webDescription.setVisibility(View.GONE);
            webHeader.setVisibility(View.GONE);
        } else {
            webHeader.setVisibility(View.VISIBLE);
            webDescription.setText(footer);
            webDescription.setVisibility(View.VISIBLE);
        }
        // GONE here, unlike the INVISIBLE used on error, so the web container takes the space.
        loadingView.setVisibility(View.GONE);
        webContainer.setVisibility(View.VISIBLE);
    }

    /**
     * true shows the front and false the back. The front header and number only turn INVISIBLE and
     * keep their layout space, while the front footer and expiry are removed with GONE.
     */
    private void setSideVisibility(boolean front) {
        int visible = front ? View.VISIBLE : View.INVISIBLE;
        int gone = front ? View.VISIBLE : View.GONE;
        frontHeader.setVisibility(visible);
        frontNumber.setVisibility(visible);
        frontFooter.setVisibility(gone);
        frontExpiry.setVisibility(gone);
        backHeader.setVisibility(front ? View.GONE : View.VISIBLE);
        backCvv.setVisibility(front ? View.GONE : View.VISIBLE);
        frontContainer.setVisibility(front ? View.VISIBLE : View.GONE);
        backContainer.setVisibility(front ? View.GONE : View.VISIBLE);
    }

    /**
     * Tapping the card image flips the card just like the flip button does.
     */
    private void onImageClicked(View view) {
        flipCard(false);
    }

    /**
     * The dipManager may be null. The screen finishes either way.
     */
    private void onDipComplete() {
        if (dipManager != null) {
            dipManager.clear();
        }
        finish();
    }

    /**
     * A failing script, or a null dipManager, ends in the catch and is only logged. The progress is
     * hidden and the page faded in either way.
     */
    private void injectCss() {
        if (webView == null) {
            return;
        }
        try {
            // The script is built with the same foreground colour as the native card text, and
            // loadUrl runs it inside the loaded page.
            String script = dipManager.buildStyleScript(getForegroundColor());
            webView.loadUrl(script);
        } catch (Exception e) {
            logger.logException("Error injecting CSS, showing content anyway", e);
        }

        // Reached even after a failure in the try block, so the page is always revealed.
        hideProgress();
        ViewUtils.fadeIn(webView);
    }

    /**
     * Order of preference: bitmap, drawable, drawable resource, then URL (which needs a
     * dipManager), then the default image. A URL load sets the bitmap asynchronously and only logs
     * failures.
     */
    private void loadCardImage() {
        ImageView target = findViewById(R.id.cardImageTarget);
        if (appearance != null && appearance.getCardImage() != null) {
            target.setImageBitmap(appearance.getCardImage());
        } else if (appearance != null && appearance.getCardImageDrawable() != null) {
            target.setImageDrawable(appearance.getCardImageDrawable());
        } else if (appearance != null && appearance.getCardImageDrawableRes() != null) {
            target.setImageResource(appearance.getCardImageDrawableRes());
        } else if (dipManager != null && appearance != null && appearance.getCardImageUrl() != null) {
            final String url = appearance.getCardImageUrl();
            // On success the bitmap is set on the target; errors go to logCardImageError with the
            // URL. The subscription is registered through addDisposable.
            addDisposable(dipManager.loadImage(url).subscribe(target::setImageBitmap, (Throwable error) -> this.logCardImageError(url, error)));
        } else {
            target.setImageResource(R.drawable.dipview);
        }
    }

    /**
     * A direct colour wins over a colour resource, and the backColor resource is the fallback.
     */
    private int getForegroundColor() {
        if (appearance != null && appearance.getCardForegroundColor() != null) {
            return appearance.getCardForegroundColor();
        }
        if (appearance != null && appearance.getCardForegroundColorRes() != null) {
            return ContextCompat.getColor(this, appearance.getCardForegroundColorRes());
        }
        return ContextCompat.getColor(this, R.color.backColor);
    }

    @Override
    protected void close() {
        // Both the image and the web view are hidden first, so only the card sides show while it
        // closes.
        cardImage.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        // If the back is showing, it flips to the front at double speed and the screen finishes
        // when that animation ends. Otherwise the screen finishes straight away.
        if (isBackSide) {
            cardPlaceholder.setVisibility(View.GONE);
            flipCard(true);
        } else {
            onDipComplete();
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_dip;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        frontNumber = findViewById(R.id.frontNumber);
        frontExpiry = findViewById(R.id.frontExpiry);
        frontCvv = findViewById(R.id.frontCvv);

        flipButton = findViewById(R.id.flipButton);
        frontContainer = findViewById(R.id.frontContainer);
        backContainer = findViewById(R.id.backContainer);
        loadingView = findViewById(R.id.loadingView);
        webContainer = findViewById(R.id.webContainer);
        cardPlaceholder = findViewById(R.id.cardPlaceholder);
        frontHeader = findViewById(R.id.frontHeader);
        frontFooter = findViewById(R.id.frontFooter);
        backHeader = findViewById(R.id.backHeader);
        backNumber = findViewById(R.id.backNumber);
        backExpiry = findViewById(R.id.backExpiry);
        backCvv = findViewById(R.id.backCvv);
        errorText = findViewById(R.id.errorText);
        cardImage = findViewById(R.id.cardImage);
        webView = findViewById(R.id.webView);
        termsLink = findViewById(R.id.termsLink);
        webTitle = findViewById(R.id.webTitle);
        webHeader = findViewById(R.id.webHeader);
        webDescription = findViewById(R.id.webDescription);
        // eaId is inherited; the same value is also passed to getAccountDip in onCreate.
        TextView eaIdView = findViewById(R.id.eaIdView);
        eaIdView.setText(eaId);
        webDescription.setMovementMethod(new ScrollingMovementMethod());

        // A camera distance scaled by screen density keeps the Y-axis rotation of the flip from
        // looking distorted on dense screens.
        float scale = getResources().getDisplayMetrics().density * 5000;
        frontContainer.setCameraDistance(scale);
        backContainer.setCameraDistance(scale);
        loadCardImage();

        // Only the front number and expiry take the foreground colour. The headers and footer use
        // accentColor.
        int foreground = getForegroundColor();
        frontNumber.setTextColor(foreground);
        frontExpiry.setTextColor(foreground);
        frontHeader.setTextColor(accentColor);
        frontFooter.setTextColor(accentColor);
        backHeader.setTextColor(accentColor);

        backNumber.setOnClickListener(this::onCopyClick);
        backExpiry.setOnClickListener(this::onCopyClick);
        backCvv.setOnClickListener(this::onCopyClick);
        flipButton.setOnClickListener(this::onFlipClicked);

        final View cardContainer = findViewById(R.id.cardContainer);
        cardContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the card is resized only once, with the width
                // that was actually laid out.
                cardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fitCardSize(cardContainer, cardContainer.getWidth());
            }
        });
        int padding = getResources().getDimensionPixelSize(R.dimen.cardPadding);
        // An estimate made before layout, so the card already has a height on first draw. Example:
        // a 1080 px wide screen with 48 px padding gives 1080 - 96 = 984.
        int midWidthToFitCard = getResources().getDisplayMetrics().widthPixels - padding * 2;
        fitCardSize(cardContainer, midWidthToFitCard);

        cardImage.setOnClickListener(this::onImageClicked);
        // An oval tinted with the accent colour. From Lollipop on it is wrapped in a ripple that
        // uses materialColor as the pressed colour.
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cardImage.setBackground(drawable);
        } else {
            int colorPressed = ContextCompat.getColor(this, R.color.materialColor);
            RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(colorPressed), drawable, null);
            cardImage.setBackground(ripple);
        }
    }

    /**
     * The logger goes to the base class, which owns the logger field used throughout this class.
     */
    void setDependencies(final DipManager dipManager, final CardAppearance appearance, final SdkLogger logger) {
        super.setLogger(logger);
        this.dipManager = dipManager;
        this.appearance = appearance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The data from getAccountDip reaches renderCard, and any failure reaches showLoadError.
        addDisposable(dipManager.getAccountDip(clientId, eaId, processorId).subscribe(this::renderCard, this::showLoadError));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running flip is cancelled before its views are released below.
        if (flipAnimator != null && flipAnimator.isRunning()) {
            flipAnimator.cancel();
        }
        // release view and animation references
        flipButton = null;
        errorText = null;
        frontNumber = null;
        frontExpiry = null;
        frontCvv = null;
        frontHeader = null;
        frontFooter = null;
        backHeader = null;
        backNumber = null;
        backExpiry = null;
        backCvv = null;
        frontContainer = null;
        backContainer = null;
        loadingView = null;
        cardPlaceholder = null;
        cardImage = null;
        flipAnimator = null;
        appearance = null;
        webView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if already loaded data, hide progress, else hide cardImage
        if (isDataLoaded) {
            hideProgress();
        } else {
            // The card image stays hidden until data arrives; showCardDetails fades it back in.
            cardImage.setVisibility(View.GONE);
        }
    }
}
