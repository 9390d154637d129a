/* Stand-in for an Amazon in-app purchasing receipt: plain data, also given as JSON. */
package com.amazon.device.iap.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt
{
    private static final String TAG = "Receipt";

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final boolean canceled;

    /**
     * Canceled is a flag given here. Amazon's receipt instead has purchase and cancel dates and
     * derives it from the cancel date.
     */
    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled)
    {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.canceled = canceled;
    }

    public String getReceiptId()
    {
        return receiptId;
    }

    public String getSku()
    {
        return sku;
    }

    public ProductType getProductType()
    {
        return productType;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
            json.put("productType", productType == null ? null : productType.name());
            json.put("canceled", canceled);
        }
        catch (JSONException e)
        {
            Log.d(TAG, "toJSON failed", e);
        }
        return json;
    }
}
