package util;

import android.util.Base64;

public final class EncodingUtils {
    private EncodingUtils() {
    }

    /**
     * Base64 on one line.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * True when text is null or not exactly length characters long.
     */
    public static boolean isInvalidLength(String text, int length) {
        return text == null || text.length() != length;
    }
}
