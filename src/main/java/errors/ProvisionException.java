/*
 * Provisioning failure, built only through the three static factories below. Each factory fixes
 * the code at 0 and sets a detail, or a resolution with an action label, or neither.
 */
package errors;

public class ProvisionException extends SdkException {
    private ProvisionException(String message, String detail, int resolution, String actionLabel) {
        super(message, 0, detail, resolution, actionLabel);
    }

    public static ProvisionException create(String message) {
        return new ProvisionException(message, null, 0, null);
    }

    public static ProvisionException withDetail(String message, String detail) {
        return new ProvisionException(message, detail, 0, null);
    }

    /**
     * Passing 0 as resolution yields an exception that reads as not resolvable.
     */
    public static ProvisionException resolvable(String message, int resolution, String actionLabel) {
        return new ProvisionException(message, null, resolution, actionLabel);
    }
}
