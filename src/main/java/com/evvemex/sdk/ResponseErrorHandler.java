package com.evvemex.sdk;

import com.evvemex.sdk.model.ResponseErrorModel;

import java.io.IOException;
import java.util.Objects;

import errors.ApiException;

import com.google.gson.Gson;

interface ResponseErrorHandler {

    void handleResponse(retrofit2.Response response);

    final class ResponseErrorHandlerImpl implements ResponseErrorHandler {

        private final Gson gson;
        private final AuthStore authStore;

        ResponseErrorHandlerImpl(Gson gson, AuthStore authStore) {
            this.gson = gson;
            this.authStore = authStore;
        }

        @Override
        public void handleResponse(retrofit2.Response response) {
            if (!response.isSuccessful()) {
                throw sneakyThrow(error(response));
            }
        }

        /**
         * A missing or unparsable body falls back to response.message() as the message. A 401 clears the
         * session on every path unless the parsed body requests a refresh.
         */
        private ApiException error(retrofit2.Response response) {
            ResponseErrorModel error = null;
            try {
                okhttp3.ResponseBody errorBody = response.errorBody();
                Objects.requireNonNull(errorBody);
                error = gson.fromJson(errorBody.string(), ResponseErrorModel.class);
                return new ApiException(response.code(), error.getError());
            } catch (IOException|NullPointerException|IllegalStateException|com.google.gson.JsonSyntaxException e) {
                return new ApiException(response.code(), response.message());
            } finally {
                // An unauthorized response clears the session unless a refresh is requested
                if ((response.code() == 401) && ((error == null) || !error.isRefreshAuth())) {
                    authStore.clear();
                }
            }
        }

        // Throws the exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is unchecked at runtime, so any Throwable passes through unchanged.
            throw (T) thrown;
        }

    }

}
