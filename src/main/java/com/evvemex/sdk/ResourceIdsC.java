/*
 * One public int constant, set in a static initializer rather than inline.
 */
package com.evvemex.sdk;

public final class ResourceIdsC
{
    public static final int firstId;
    static
    {
        firstId = 2131230848;
    }
}
