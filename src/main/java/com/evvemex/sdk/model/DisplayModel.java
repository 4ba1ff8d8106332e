/*
 * Holds the accent colours and a generic builder that subclasses reuse. InternalBuilder creates
 * one model by reflection. Its setters write the package-private fields and return the builder
 * typed as the subclass.
 */
package com.evvemex.sdk.model;

import api.Display;

public class DisplayModel implements Display {

    Integer accentColor;
    Integer accentColorRes;

    @Override
    public Integer getAccentColor() {
        return accentColor;
    }

    @Override
    public Integer getAccentColorRes() {
        return accentColorRes;
    }

    public static class Builder extends InternalBuilder<Builder, DisplayModel> {
        public Builder() {
            super(DisplayModel.class);
        }
    }

    public static class InternalBuilder<B extends InternalBuilder, T extends DisplayModel> {
        T model;

        InternalBuilder(Class<T> clazz) {
            try {
                // Needs an accessible no-arg constructor on clazz. If creation fails, the
                // exception is only printed and model stays null, so the first setter call then
                // throws NullPointerException.
                model = clazz.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        public B accentColor(int accentColor) {
            model.accentColor = accentColor;
            return (B) this;
        }

        public B accentColorRes(int accentColorRes) {
            model.accentColorRes = accentColorRes;
            return (B) this;
        }

        /**
         * Returns the same instance on every call, so setters used after build still change the
         * model already handed out.
         */
        public T build() {
            return model;
        }
    }
}
