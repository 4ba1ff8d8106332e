package errors;

/**
 * The PIN operation was blocked; the message is the gateway's, for the user.
 */
public class BlockedException extends Exception {
    public BlockedException(String userMessage) {
        super(userMessage);
    }
}
