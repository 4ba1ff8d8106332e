/*
 * Three public int constants that a static initializer assigns once, so they are not compile-time
 * constants.
 */
package com.evvemex.sdk;

public final class ResourceIdsA
{
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    static
    {
        firstId = 2131099727;
        secondId = 2131099730;
        thirdId = 2131099737;
    }
}
