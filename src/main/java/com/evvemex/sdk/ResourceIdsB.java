/*
 * Three public int constants assigned in a static initializer rather than as compile-time
 * constants.
 */
package com.evvemex.sdk;

public final class ResourceIdsB
{
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    static
    {
        firstId = 2131165319;
        secondId = 2131165321;
        thirdId = 2131165335;
    }
}
