/* Stand-in for the AndroidX advertising id client: it answers at once with a random id made once per process,
   limit-ad-tracking off. */
package androidx.ads.identifier;

import android.content.Context;
import android.util.Log;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String TAG = "AdvertisingIdClient";

    private static final String ID = UUID.randomUUID().toString();

    public static boolean isAdvertisingIdProviderAvailable(Context context)
    {
        return true;
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context)
    {
        Log.d(TAG, "getAdvertisingIdInfo " + ID);
        return Futures.immediateFuture(new AdvertisingIdInfo(ID, false));
    }
}
