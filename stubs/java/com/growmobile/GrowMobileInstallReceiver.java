/* Stand-in for the Grow Mobile install-referrer receiver, which no registry serves: it only logs the referrer. */
package com.growmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GrowMobileInstallReceiver extends BroadcastReceiver
{
    private static final String TAG = "GrowMobileInstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "referrer " + intent.getStringExtra("referrer"));
    }
}
