/* Stand-in for Amazon Device Messaging, whose push server can't be had: no registration id ever arrives. */
package com.amazon.device.messaging;

import android.content.Context;
import android.util.Log;

public class ADM
{
    private static final String TAG = "ADM";

    public ADM(Context context)
    {
    }

    public String getRegistrationId()
    {
        return null;
    }

    public void startRegister()
    {
        Log.d(TAG, "startRegister");
    }

    public void startUnregister()
    {
        Log.d(TAG, "startUnregister");
    }
}
