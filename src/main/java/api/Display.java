package api;

/**
 * Accent colour of the SDK's screens; null means unset.
 */
public interface Display {
    Integer getAccentColor();

    Integer getAccentColorRes();
}
