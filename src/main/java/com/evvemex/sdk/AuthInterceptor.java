package com.evvemex.sdk;

import cd.a0_2;
import cd.c0_2;
import cd.u_2;

import java.io.IOException;

interface AuthInterceptor extends u_2 {
    void setAuthorization(String authorization);

    final class AuthInterceptorImpl implements AuthInterceptor {
        private final String apiKey;
        private final LocaleProvider locale;
        private final boolean traceEnabled;

        private String authorization;

        AuthInterceptorImpl(String apiKey, LocaleProvider locale, boolean traceEnabled) {
            this.apiKey = apiKey;
            this.locale = locale;
            this.traceEnabled = traceEnabled;
        }

        /**
         * The API key and both language headers go on every request. Authorization is added only
         * after a non-null value has been set.
         */
        @Override
        public c0_2 a(u_2.a_2 chain) throws IOException {
            a0_2 request = chain.i();

            a0_2.a_2 builder = request.h()
                    .a("EML-API-Key", apiKey)
                    .a("Accept-Language", locale.getLanguageTag())
                    .a("Content-Language", locale.getAppLabel());

            if (authorization != null) {
                builder.a("Authorization", authorization);
            }

            if (!"GET".equals(request.g())) {
                builder.a("Content-Type", "application/json");
            }

            // The trace header is controlled by the flag given at construction.
            if (traceEnabled) {
                builder.a("Ocp-Apim-Trace", String.valueOf(true));
            }

            return chain.c(builder.b());
        }

        @Override
        public void setAuthorization(String authorization) {
            this.authorization = authorization;
        }
    }
}
