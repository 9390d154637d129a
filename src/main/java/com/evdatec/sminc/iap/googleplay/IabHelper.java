package com.evdatec.sminc.iap.googleplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Sets up Google Play's in-app billing: binds its billing service and reports whether billing is
 * available. Results of its own purchase request come back through handleActivityResult.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The request code that this helper's purchase activity is started with. */
    public static final int PURCHASE_REQUEST_CODE = 10001;

    private final Context m_context;
    private boolean m_debugLog = false;
    private ServiceConnection m_serviceConnection = null;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public IabHelper(Context context, Activity activity, String base64PublicKey)
    {
        m_context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        m_debugLog = enable;
    }

    /**
     * Reports a failure at once when no billing service is installed, and success once the
     * service is bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if(m_context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }

        m_serviceConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                logDebug("Billing service connected.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
            }
        };
        m_context.bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * @return true for the result of this helper's purchase request, which it handles; false for
     *         any other result, which the caller handles.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode != PURCHASE_REQUEST_CODE)
        {
            return false;
        }
        logDebug("Purchase result: " + resultCode + ", response: " + (data == null ? null : data.getExtras()));
        return true;
    }

    public void dispose()
    {
        if(m_serviceConnection != null)
        {
            m_context.unbindService(m_serviceConnection);
            m_serviceConnection = null;
        }
    }

    private void logDebug(String message)
    {
        if(m_debugLog)
        {
            Log.d(TAG, message);
        }
    }
}
