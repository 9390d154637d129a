package com.evdatec.sminc;

/**
 * A place to gather together all constants for third parties (like keys,
 * top secret service keys, etc).
 */
public final class ThirdPartyConstants
{
    /**
     * These are compile-time constants, so code that uses them inlines the values and must be
     * recompiled after a change.
     */
    static public final String GROW_MOBILE_APP_KEY_GPL    = "YOUR_GROW_MOBILE_APP_KEY_GPL";
    static public final String GROW_MOBILE_APP_KEY_AMZ    = "YOUR_GROW_MOBILE_APP_KEY_AMZ";
    static public final String GROW_MOBILE_APP_SECRET_GPL = "YOUR_GROW_MOBILE_APP_SECRET_GPL";
    static public final String GROW_MOBILE_APP_SECRET_AMZ = "YOUR_GROW_MOBILE_APP_SECRET_AMZ";
    static public final String IRONSOURCE_APP_KEY         = "YOUR_IRONSOURCE_APP_KEY";
}
