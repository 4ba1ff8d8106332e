/*
 * Holds a single public theme resource id as a compile-time constant.
 */
package com.evvemex.sdk;

public final class ResourceIds {
    public static final int themeResId = 2130968722;

    public ResourceIds() {

    }
}
