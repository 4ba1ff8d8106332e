package errors;

import com.evvemex.sdk.model.ErrorModel;

/**
 * An error answer of the API: its HTTP code and, when the body could be read, its error.
 */
public class ApiException extends Exception {
    private final int httpCode;
    private final ErrorModel error;

    public ApiException(int httpCode, ErrorModel error) {
        super(error != null ? error.toString() : "HTTP " + httpCode);
        this.httpCode = httpCode;
        this.error = error;
    }

    public ApiException(int httpCode, String message) {
        super("HTTP " + httpCode + ": " + message);
        this.httpCode = httpCode;
        this.error = null;
    }

    /**
     * The error's description, for showing to the user; null when the body had none.
     */
    public String getUserMessage() {
        return error != null ? error.getDescription() : null;
    }

    /**
     * HTTP 423 Locked: the operation is blocked.
     */
    public boolean isBlocked() {
        return httpCode == 423;
    }
}
