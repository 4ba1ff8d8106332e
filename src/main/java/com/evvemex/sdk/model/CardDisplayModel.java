/*
 * Describes how a card is drawn, on top of the accent colours inherited from DisplayModel. The
 * foreground colour can be given as a value or a resource id, and the image as a URL, a Bitmap, a
 * Drawable or a resource id. Instances are made through Builder, whose setters write straight into
 * the one model that InternalBuilder created and return the builder for chaining. Any value left
 * unset stays null.
 */
package com.evvemex.sdk.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import api.CardAppearance;

public class CardDisplayModel extends DisplayModel implements CardAppearance {
    /**
     * The colour fields are boxed Integer rather than int so that null can mean the value was not
     * given. A colour of 0 is still a real setting.
     */
    private Integer cardForegroundColor;
    private Integer cardForegroundColorRes;

    private String cardImageUrl;
    private Bitmap cardImage;
    private Drawable cardImageDrawable;

    private Integer cardImageDrawableRes;

    public static class Builder extends InternalBuilder<Builder, CardDisplayModel> {
        /**
         * Passes the model class so that InternalBuilder can create an instance through its
         * implicit public no-arg constructor.
         */
        public Builder() {
            super(CardDisplayModel.class);
        }

        public Builder cardForegroundColor(int cardForegroundColor) {
            model.cardForegroundColor = cardForegroundColor;
            return this;
        }

        public Builder cardForegroundColorRes(int cardForegroundColorRes) {
            model.cardForegroundColorRes = cardForegroundColorRes;
            return this;
        }

        public Builder cardImageUrl(String cardImageUrl) {
            model.cardImageUrl = cardImageUrl;
            return this;
        }

        public Builder cardImage(Bitmap cardImage) {
            model.cardImage = cardImage;
            return this;
        }

        public Builder cardImageDrawable(Drawable cardImageDrawable) {
            model.cardImageDrawable = cardImageDrawable;
            return this;
        }

        public Builder cardImageDrawableRes(int cardImageDrawableRes) {
            model.cardImageDrawableRes = cardImageDrawableRes;
            return this;
        }

    }

    @Override
    public Integer getCardForegroundColor() {
        return cardForegroundColor;
    }

    @Override
    public Integer getCardForegroundColorRes() {
        return cardForegroundColorRes;
    }

    @Override
    public String getCardImageUrl() {
        return cardImageUrl;
    }

    @Override
    public Bitmap getCardImage() {
        return cardImage;
    }

    @Override
    public Drawable getCardImageDrawable() {
        return cardImageDrawable;
    }

    @Override
    public Integer getCardImageDrawableRes() {
        return cardImageDrawableRes;
    }
}
