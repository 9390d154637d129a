/* Stand-in for the Google Play services utility class, which no registry serves: its error dialog says the services are missing. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil
{
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
    {
        return new AlertDialog.Builder(activity)
            .setMessage("Google Play services is missing on this device.")
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
