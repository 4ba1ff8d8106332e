/*
 * Checks how ResponseErrorHandlerImpl turns failed Retrofit responses into ApiException. It uses
 * an AuthStore whose clear only counts calls and whose save does nothing. handle builds a JSON
 * error response with the given code and body and returns the exception thrown, failing the test
 * if none is thrown.
 */
package com.evvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evvemex.sdk.model.CardModel;
import com.evvemex.sdk.model.OfferModel;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.List;

import errors.ApiException;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class ResponseErrorHandlerTest {
    /**
     * Counts session clears; JUnit makes a new instance for each test, so it starts at 0.
     */
    private int clears;

    private final AuthStore store = new AuthStore() {
        @Override
        public void clear() {
            clears++;
        }

        @Override
        public void save(String refreshToken, String token, List<CardModel> cards, List<OfferModel> offers, boolean persist) {
        }
    };

    private ApiException handle(int code, String body) {
        try {
            new ResponseErrorHandler.ResponseErrorHandlerImpl(new Gson(), store)
                    .handleResponse(Response.error(code, ResponseBody.create(MediaType.get("application/json"), body)));
        } catch (Exception e) {
            // Any exception other than ApiException fails here with a ClassCastException.
            return (ApiException) e;
        }
        fail("no error thrown");
        return null;
    }

    @Test
    public void unauthorizedClearsTheSessionUnlessARefreshIsAsked() {
        assertEquals("Expired", handle(401, "{\"error\":{\"description\":\"Expired\"}}").getUserMessage());
        assertEquals(1, clears);
        // With refreshAuth true the session is kept, so the count stays at 1.
        handle(401, "{\"refreshAuth\":true,\"error\":{\"description\":\"Expired\"}}");
        assertEquals(1, clears);
    }

    @Test
    public void unreadableBodyGivesNoUserMessageAndStillClears() {
        assertNull(handle(401, "not json").getUserMessage());
        assertEquals(1, clears);
        // In these cases only the 401 clears the session; the 500 leaves the count at 1.
        handle(500, "not json");
        assertEquals(1, clears);
    }

    @Test
    public void lockedIsBlocked() {
        ApiException e = handle(423, "{\"error\":{\"description\":\"Blocked\"}}");
        // A 423 is reported as blocked, with the description as the user message.
        assertEquals(true, e.isBlocked());
        assertEquals("Blocked", e.getUserMessage());
    }
}
