/*
 * Two public int constants assigned once in a static initializer.
 */
package com.evvemex.sdk;

public final class ResourceIdsD
{
    public static final int firstId;
    public static final int secondId;
    static
    {
        firstId = 2131361800;
        secondId = 2131361801;
    }
}
