package com.evdatec.sminc;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

/**
 * Static pass-through to the IronSource ads SDK, following the activity's lifecycle.
 */
public class IronSourceWrapper
{
    public static void onCreate(Activity activity)
    {
        IronSource.init(activity, ThirdPartyConstants.IRONSOURCE_APP_KEY);
    }

    public static void onResume(Activity activity)
    {
        IronSource.onResume(activity);
    }

    public static void onPause(Activity activity)
    {
        IronSource.onPause(activity);
    }
}
