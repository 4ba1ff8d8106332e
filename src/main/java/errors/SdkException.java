package errors;

/**
 * An SDK failure. A resolvable one carries the resolution that a host passes back to
 * checkStatus, and the label of the action that it shows for it; resolution 0 means none.
 */
public class SdkException extends RuntimeException {
    private final int code;
    private final String detail;
    private final int resolution;
    private final String actionLabel;

    public SdkException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
        this.detail = null;
        this.resolution = 0;
        this.actionLabel = null;
    }

    SdkException(String message, int code, String detail, int resolution, String actionLabel) {
        super(message);
        this.code = code;
        this.detail = detail;
        this.resolution = resolution;
        this.actionLabel = actionLabel;
    }

    public static SdkException create(int code, String message, String detail) {
        return new SdkException(message, code, detail, 0, null);
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public int getResolution() {
        return resolution;
    }

    public String getActionLabel() {
        return actionLabel;
    }
}
