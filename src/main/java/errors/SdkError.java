package errors;

/**
 * An SDK screen ended without a result, e.g. cancelled by the user.
 */
public class SdkError extends Exception {
    public SdkError(String message) {
        super(message);
    }
}
