/*
 * A one-element int array and an index of 0 into it, both set once in a static initializer.
 */
package com.evvemex.sdk;

public final class StyleableIds
{
    /**
     * Only the reference is final, so the array's single element can still be changed.
     */
    public static final int[] styleableAttrs;
    public static final int defaultIndex;
    static
    {
        styleableAttrs = new int[] {
                2130969006
        };
        defaultIndex = 0;
    }
}
