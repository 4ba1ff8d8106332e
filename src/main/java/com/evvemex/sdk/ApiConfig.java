/*
 * Supplies the SDK's connection settings through an interface: a base URL chosen from an
 * environment number, the API version that goes into that URL, a date pattern, and connect and
 * read timeouts. DefaultApiConfig implements it with fixed values, and its buildBaseUrl calls
 * apiVersion() to build the path segment.
 */
package com.evvemex.sdk;

import java.util.Locale;

interface ApiConfig {
    String buildBaseUrl(int environment);

    int apiVersion();

    String dateFormatPattern();

    long connectTimeoutMillis();

    long readTimeoutMillis();

    /**
     * Environments 1 and 2 select the pre and beta hosts. Any other value falls back to the main
     * host. The system property evvemex.sdk.baseUrl, when set, replaces the whole base URL.
     */
    final class DefaultApiConfig implements ApiConfig {
        private String hostFor(int environment) {
            switch (environment) {
                case 1:
                    return "gateway-pre.example";
                case 2:
                    return "gateway-beta.example";
                default:
                    return "gateway.example";
            }
        }

        @Override
        public String buildBaseUrl(int environment) {
            final String baseUrl = System.getProperty("evvemex.sdk.baseUrl");
            if (baseUrl != null) {
                return baseUrl;
            }
            return String.format(Locale.US, "https://%s/v%d/", hostFor(environment), apiVersion());
        }

        @Override
        public int apiVersion() {
            return 2;
        }

        @Override
        public String dateFormatPattern() {
            return "yyyy-MM-dd'T'HH:mm:ssZ";
        }

        @Override
        public long connectTimeoutMillis() {
            return 3_000;
        }

        @Override
        public long readTimeoutMillis() {
            return 60_000;
        }
    }
}
