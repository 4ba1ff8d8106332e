package com.evvemex.sdk;

import com.evvemex.sdk.model.ResponseErrorModel;

import java.io.IOException;
import java.util.Objects;

import errors.ApiException;

import o8.f_2;

interface ResponseErrorHandler {

    void handleResponse(td.r_2 response);

    final class ResponseErrorHandlerImpl implements ResponseErrorHandler {

        private final f_2 gson;
        private final AuthStore authStore;

        ResponseErrorHandlerImpl(f_2 gson, AuthStore authStore) {
            this.gson = gson;
            this.authStore = authStore;
        }

        @Override
        public void handleResponse(td.r_2 response) {
            if (!response.e()) {
                throw sneakyThrow(error(response));
            }
        }

        /**
         * A missing or unparsable body falls back to response.f() as the message. A 401 clears the
         * session on every path unless the parsed body requests a refresh.
         */
        private ApiException error(td.r_2 response) {
            ResponseErrorModel error = null;
            try {
                cd.d0_2 errorBody = response.d();
                Objects.requireNonNull(errorBody);
                error = gson.h(errorBody.A(), ResponseErrorModel.class);
                return new ApiException(response.b(), error.getError());
            } catch (IOException|NullPointerException|IllegalStateException|o8.t_2 e) {
                return new ApiException(response.b(), response.f());
            } finally {
                // An unauthorized response clears the session unless a refresh is requested
                if ((response.b() == 401) && ((error == null) || !error.isRefreshAuth())) {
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
