/* Stand-in for the ironSource ad mediation SDK, which no registry serves: it only logs, and shows no ads. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

public class IronSource
{
    private static final String TAG = "IronSource";

    public static void init(Activity activity, String appKey)
    {
        Log.d(TAG, "init " + appKey);
    }

    public static void onResume(Activity activity)
    {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity)
    {
        Log.d(TAG, "onPause");
    }
}
