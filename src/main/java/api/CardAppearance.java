package api;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * How the card details screen draws the card; null means unset.
 */
public interface CardAppearance extends Display {
    Integer getCardForegroundColor();

    Integer getCardForegroundColorRes();

    String getCardImageUrl();

    Bitmap getCardImage();

    Drawable getCardImageDrawable();

    Integer getCardImageDrawableRes();
}
