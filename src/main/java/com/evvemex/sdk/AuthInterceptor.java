/*
 * Adds the SDK's headers to each outgoing OkHttp request: the API key, two language values from
 * the LocaleProvider and, once set, an Authorization value. The authorization string is mutable
 * state written by setAuthorization and read on every intercept, so only requests built after the
 * call carry the new value.
 */
package com.evvemex.sdk;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

interface AuthInterceptor extends Interceptor {
    void setAuthorization(String authorization);

    final class AuthInterceptorImpl implements AuthInterceptor {
        private final String apiKey;
        private final LocaleProvider locale;
        private final boolean traceEnabled;

        /**
         * Stays null until setAuthorization is called; while null, no Authorization header is
         * sent.
         */
        private String authorization;

        AuthInterceptorImpl(String apiKey, LocaleProvider locale, boolean traceEnabled) {
            this.apiKey = apiKey;
            this.locale = locale;
            this.traceEnabled = traceEnabled;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            // addHeader appends rather than replaces, so a header already on the request keeps its
            // value and gains a second one.
            Request.Builder builder = request.newBuilder()
                    .addHeader("EML-API-Key", apiKey)
                    .addHeader("Accept-Language", locale.getLanguageTag())
                    .addHeader("Content-Language", locale.getAppLabel());

            if (authorization != null) {
                builder.addHeader("Authorization", authorization);
            }

            // Every method except GET, DELETE and HEAD included, is marked as carrying a JSON
            // body.
            if (!"GET".equals(request.method())) {
                builder.addHeader("Content-Type", "application/json");
            }

            if (traceEnabled) {
                builder.addHeader("Ocp-Apim-Trace", String.valueOf(true));
            }

            return chain.proceed(builder.build());
        }

        @Override
        public void setAuthorization(String authorization) {
            this.authorization = authorization;
        }
    }
}
