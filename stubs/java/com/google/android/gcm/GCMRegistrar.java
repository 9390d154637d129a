/* Stand-in for the Google Cloud Messaging registrar, whose push server can't be had: no registration id ever arrives. */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class GCMRegistrar
{
    private static final String TAG = "GCMRegistrar";

    public static void checkDevice(Context context)
    {
    }

    public static void checkManifest(Context context)
    {
    }

    public static String getRegistrationId(Context context)
    {
        return "";
    }

    public static boolean isRegistered(Context context)
    {
        return false;
    }

    public static void register(Context context, String... senderIds)
    {
        Log.d(TAG, "register " + Arrays.toString(senderIds));
    }

    public static void unregister(Context context)
    {
        Log.d(TAG, "unregister");
    }
}
