/* Stand-in for the Google Play services sign-in client, which no registry serves: it never connects,
   since Google Play services is missing on this device. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private OnConnectionFailedListener failedListener;

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            // The callbacks are dropped, so onConnected never fires, unlike Play services, which
            // keeps and calls them.
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            this.failedListener = listener;
            return this;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addApi(Api api, Object options)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(failedListener);
        }
    }

    private final OnConnectionFailedListener failedListener;

    private GoogleApiClient(OnConnectionFailedListener failedListener)
    {
        this.failedListener = failedListener;
    }

    public void connect()
    {
        Log.d(TAG, "connect: Google Play services is missing on this device");
        if (failedListener != null)
        {
            // Reports failure at once, inside connect, while Play services connects asynchronously
            // and calls listeners later.
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
    }

    public void disconnect()
    {
        Log.d(TAG, "disconnect");
    }

    public boolean isConnected()
    {
        return false;
    }

    public boolean isConnecting()
    {
        return false;
    }
}
