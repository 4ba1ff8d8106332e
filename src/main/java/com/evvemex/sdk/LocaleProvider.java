/*
 * Reads the device's locale list and a label from app resources for the request headers.
 * toLanguageTags joins every configured locale in preference order with commas, for example
 * "en-AU,fr-FR".
 */
package com.evvemex.sdk;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

interface LocaleProvider {
    String getLanguageTag();
    String getAppLabel();

    final class AndroidLocaleProvider implements LocaleProvider {
        private final Context context;

        AndroidLocaleProvider(Context context) {
           this.context = context;
        }

        @Override
        public String getLanguageTag() {
            return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).toLanguageTags();
        }

        @Override
        public String getAppLabel() {
            return context.getString(R.string.contentLanguage);
        }
    }
}
