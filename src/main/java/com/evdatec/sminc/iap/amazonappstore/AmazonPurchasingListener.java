/*
 * Receives the Amazon purchasing SDK's asynchronous responses and turns each one into calls on the
 * AmazonIapManager it was built with. User data sets the currency used for prices. Product data
 * enables, disables or clears products and records whether the fetch worked. Purchase updates and
 * single purchase responses pass receipts to handleReceipt, and failure cases clear native
 * mappings for the affected SKUs. Product additions and the fetch outcome reach native code only
 * at the manager's next update(), whereas removals, purchases and messages go through at once.
 */
package com.evdatec.sminc.iap.amazonappstore;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonPurchasingListener implements PurchasingListener {

    private static final String TAG = "AmazonPurchasingListener";

    /**
     * Manager that every callback forwards to; it is set once, at construction.
     */
    private final AmazonIapManager iapManager;

    public AmazonPurchasingListener(final AmazonIapManager iapManager) {
        this.iapManager = iapManager;
    }

    /**
     * This is the callback for {@link PurchasingService#getUserData}. On success the
     * marketplace of the user is passed to the AmazonIapManager; otherwise the marketplace
     * is reset so the default currency code is used.
     *
     * @param userDataResponse
     *          contains requestId,
     *          RequestStatus, and
     *          UserData (when status is SUCCESSFUL) details such as userId, marketplace
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        Log.d(TAG, "onGetUserDataResponse: requestId (" + userDataResponse.getRequestId()
                + ") userIdRequestStatus: " + userDataResponse.getRequestStatus() + ")");

        // FAILED and NOT_SUPPORTED both reset the currency to the default, which discards any
        // marketplace from an earlier successful response.
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onUserDataResponse: get user id (" + userDataResponse.getUserData().getUserId()
                        + ", marketplace (" + userDataResponse.getUserData().getMarketplace() + ") ");
                // The marketplace determines the currency code of the product prices.
                this.iapManager.setMarketplace(userDataResponse.getUserData().getMarketplace());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                // Without a marketplace the default currency code is used.
                this.iapManager.setMarketplace(null);
                break;
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        // SUCCESSFUL queues the products and then the success flag, and the manager delivers both
        // in that order on update(). disablePurchaseForSkus, by contrast, reaches native code
        // immediately.
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                // Notify the AmazonIapManager about the product data.
                final Map<String, Product> productList = productDataResponse.getProductData();
                final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();

                Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                this.iapManager.enablePurchaseForSkus(productList);
                this.iapManager.disablePurchaseForSkus(unavailableSkus);
                this.iapManager.setProductDataGetSucceeded();
                break;
            // Clears native products now and queues the failure, which native code receives on the
            // next update().
            case FAILED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                this.iapManager.disableAllPurchases();
                this.iapManager.setProductDataGetFailed();
                break;
            // Differs from FAILED by also turning off the billing flag that isBillingSupported
            // reports.
            case NOT_SUPPORTED:
                // IAP is not supported, so all purchases and billing are disabled.
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                this.iapManager.disableAllPurchases();
                this.iapManager.setBillingEnabled(false);
                this.iapManager.setProductDataGetFailed();
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Stays null when the response carries no request id. It is passed to handleReceipt and
        // ends up in the native secondaryItemId slot.
        String requestId = null;

        Log.d(TAG, "onPurchaseUpdatesResponse: requestId ("
                + purchaseUpdatesResponse.getRequestId() + ")"
                + " purchaseUpdatesResponseStatus ("
                + purchaseUpdatesResponse.getRequestStatus()
                + ")"
                + " userId ("
                + purchaseUpdatesResponse.getUserData().getUserId()
                + ")");

        if (purchaseUpdatesResponse != null && purchaseUpdatesResponse.getRequestId() != null) {
            requestId = purchaseUpdatesResponse.getRequestId().toString();
        }

        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    // Process receipts
                    iapManager.handleReceipt(receipt, purchaseUpdatesResponse.getUserData(), requestId);
                }
                // More receipts are pending. The follow-up request returns them in another call to
                // this method, so the receipts are processed page by page.
                if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            // Clears native products and, for each receipt, drops its request mappings. A null
            // receipt passes a null product id.
            case FAILED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                this.iapManager.disableAllPurchases();

                if (purchaseUpdatesResponse.getReceipts() != null) {
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        String receiptItemId = null;

                        if (receipt != null) {
                            receiptItemId = receipt.getSku();
                        }

                        this.iapManager.removeSecondaryMappingsForProductId(receiptItemId);
                    }
                }
                break;
            // Same as FAILED, but also disables billing.
            case NOT_SUPPORTED:
                // IAP is not supported, so all purchases and billing are disabled.
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                this.iapManager.disableAllPurchases();
                this.iapManager.setBillingEnabled(false);

                if (purchaseUpdatesResponse.getReceipts() != null) {
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        String receiptItemId = null;

                        if (receipt != null) {
                            receiptItemId = receipt.getSku();
                        }

                        this.iapManager.removeSecondaryMappingsForProductId(receiptItemId);
                    }
                }
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        // This request id string goes to handleReceipt as the purchase's request reference.
        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus (" + status
                + ")");

        // SKU from the receipt if there is one, otherwise null. The failure branches pass this
        // value on, so a response without a receipt yields null ids.
        String itemId = null;

        if (purchaseResponse != null) {
            final Receipt receipt = purchaseResponse.getReceipt();
            if (receipt != null) {
                itemId = receipt.getSku();
            }
        }

        switch(status) {
            // The receipt goes through handleReceipt, which forwards only consumables to native
            // code.
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
                iapManager.handleReceipt(receipt, purchaseResponse.getUserData(), requestId);

                break;
            case ALREADY_PURCHASED:
                // should never get here for a consumable
                Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
                // Only the request mappings are cleared; no message is sent to native code.
                this.iapManager.removeSecondaryMappingsForProductId(itemId);
                break;
            case INVALID_SKU:
                Log.d(TAG, "onPurchaseResponse: invalid SKU!  App should have prevented purchase.");
                // Removes the SKU from native product data so it is no longer offered, then clears
                // its mappings. itemId may be null here.
                final Set<String> invalidSkus = new HashSet<String>();
                invalidSkus.add(itemId);
                this.iapManager.disablePurchaseForSkus(invalidSkus);
                this.iapManager.removeSecondaryMappingsForProductId(itemId);
                break;
            case FAILED:
                Log.d(TAG, "onPurchaseResponse: failed: User may have canceled purchase.");
                // Reported to native code as a cancelled payment before the mappings are cleared.
                this.iapManager.purchaseFailed(itemId);
                this.iapManager.removeSecondaryMappingsForProductId(itemId);
                break;
            case NOT_SUPPORTED:
                Log.d(TAG, "onPurchaseResponse: not supported.");
                // Sends the restart failure message, then clears the mappings.
                this.iapManager.purchaseNotSupported(itemId);
                this.iapManager.removeSecondaryMappingsForProductId(itemId);
                break;
        }
    }
}
