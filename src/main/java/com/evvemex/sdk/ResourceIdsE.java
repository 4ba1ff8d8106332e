/*
 * Two public int constants assigned once in a static initializer.
 */
package com.evvemex.sdk;

public final class ResourceIdsE
{
    public static final int firstId;
    public static final int secondId;
    static
    {
        firstId = 2131492908;
        secondId = 2131492919;
    }
}
