/*
 * Wallet failure, built only through the three static factories below. Each factory fixes the code
 * at 0 and sets a detail, or a resolution with an action label, or neither.
 */
package errors;

public class WalletException extends SdkException {
    private WalletException(String message, String detail, int resolution, String actionLabel) {
        super(message, 0, detail, resolution, actionLabel);
    }

    public static WalletException create(String message) {
        return new WalletException(message, null, 0, null);
    }

    public static WalletException withDetail(String message, String detail) {
        return new WalletException(message, detail, 0, null);
    }

    /**
     * Passing 0 as resolution yields an exception that reads as not resolvable.
     */
    public static WalletException resolvable(String message, int resolution, String actionLabel) {
        return new WalletException(message, null, resolution, actionLabel);
    }
}
