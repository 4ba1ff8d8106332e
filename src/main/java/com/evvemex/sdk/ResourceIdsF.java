/*
 * Two public int constants assigned once in a static initializer.
 */
package com.evvemex.sdk;

public final class ResourceIdsF
{
    public static final int firstId;
    public static final int secondId;
    static
    {
        firstId = 2131623937;
        secondId = 2131623938;
    }
}
