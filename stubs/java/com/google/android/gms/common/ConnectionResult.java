/* Stand-in for the Google Play services connection result, which no registry serves: it never has a resolution. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean hasResolution()
    {
        // Always false here, while in Play services it is true when the result carries a
        // resolution intent.
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        throw new IntentSender.SendIntentException("no resolution for " + this);
    }

    @Override
    public String toString()
    {
        String code = errorCode == SERVICE_MISSING ? "SERVICE_MISSING" : String.valueOf(errorCode);
        return "ConnectionResult{statusCode=" + code + "}";
    }
}
