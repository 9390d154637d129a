/* Stand-in for the Amazon in-app purchasing v2 billing service, which no registry serves: it answers every
   request at once, unpaid, with NOT_SUPPORTED. */
package com.amazon.device.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PurchasingService
{
    private static final String TAG = "PurchasingService";

    /**
     * Fixed false, while the Amazon SDK sets it by whether the app runs in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener)
    {
        listener = purchasingListener;
    }

    public static RequestId getUserData()
    {
        RequestId requestId = new RequestId();
        if (listener != null)
        {
            // Calls the listener before returning the request id, unlike the Amazon SDK, which
            // answers asynchronously.
            listener.onUserDataResponse(new UserDataResponse(requestId,
                UserDataResponse.RequestStatus.NOT_SUPPORTED, null));
        }
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset)
    {
        RequestId requestId = new RequestId();
        if (listener != null)
        {
            listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null),
                new ArrayList<Receipt>(), false));
        }
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus)
    {
        RequestId requestId = new RequestId();
        if (listener != null)
        {
            listener.onProductDataResponse(new ProductDataResponse(requestId,
                ProductDataResponse.RequestStatus.NOT_SUPPORTED, new HashMap<String, Product>(),
                new HashSet<String>()));
        }
        return requestId;
    }

    public static RequestId purchase(String sku)
    {
        RequestId requestId = new RequestId();
        if (listener != null)
        {
            listener.onPurchaseResponse(new PurchaseResponse(requestId,
                PurchaseResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null), null));
        }
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result)
    {
        // Only logs, while the Amazon SDK reports the fulfillment to its service.
        Log.d(TAG, "notifyFulfillment " + receiptId + " " + result);
    }
}
