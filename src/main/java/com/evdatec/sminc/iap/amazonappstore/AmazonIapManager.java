/*
 * Bridges the Amazon Appstore purchasing SDK to native game code through one static instance
 * created by startup(). SDK responses arrive through AmazonPurchasingListener, which calls into
 * this class. Product maps and the product-fetch outcome are queued under the instance lock and
 * reach native code only when update() runs. Purchases, removals and messages go to native calls
 * at once. Every native call carries sPointerToCaller, which is 0 until setCInterfacePointer runs.
 * requestPurchase, isBillingSupported and update return null or false, or do nothing, until
 * startup() has run.
 */
package com.evdatec.sminc.iap.amazonappstore;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.evdatec.sminc.SpaceMinerIncActivity;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonIapManager {
    private static final String TAG = "AmazonIapManager";
    /**
     * Fallback ISO 4217 code, used when no marketplace is known or the marketplace maps to no
     * currency.
     */
    private static final String DEFAULT_CURRENCY_CODE = "USD"; // default currency code
    /**
     * Numeric price reported when a price string is empty or contains no digits.
     */
    private static final double DEFAULT_PRICE = 0L; // default price.

    /**
     * Currency attached to every product sent to native code. setMarketplace sets it and update()
     * reads it, so products delivered before a user data response carry the default.
     */
    private static String s_currencyCode = DEFAULT_CURRENCY_CODE;
    /**
     * Opaque native handle passed back on every native call; it stays 0 until setCInterfacePointer
     * runs.
     */
    private static long sPointerToCaller = 0L;
    private final SpaceMinerIncActivity mainActivity;
    private final Context context;
    // List of product data, in maps from SKU to Product.
    public static ArrayList<Map<String, Product>> s_enqueuedProducts = new ArrayList<>();
    // True means succeeded, false means failed, null means none queued.
    private static Boolean s_enqueuedGetResponse = null;

    /**
     * Its presence gates requestPurchase, isBillingSupported and update().
     */
    private static AmazonIapManager s_instance = null;
    /**
     * Set true when update() delivers any product, and false when product data reports
     * NOT_SUPPORTED.
     */
    private static boolean s_billingSupported = false;

    /**
     * Message codes sent to native code through triggerMessage.
     */
    public static final int STORE_MSG_REQUEST_FAILURE_RESTART = 9;
    public static final int STORE_MSG_PURCHASE_FAILURE_PAYMENT_CANCELLED = 15;
    public static final int STORE_MSG_REQUEST_IAP_DISABLED = 5;

    public static void onResume() {
        // Get updated UserData.
        Log.d(TAG, "onResume: call getUserData");
        // Both requests are asynchronous; their results arrive later in the listener's
        // onUserDataResponse and onPurchaseUpdatesResponse.
        PurchasingService.getUserData();

        // Get the latest purchase updates for the current Amazon user.
        Log.d(TAG, "onResume: getPurchaseUpdates");
        // Passing false asks only for receipts changed since the last call, rather than the full
        // history.
        PurchasingService.getPurchaseUpdates(false);
    }

    public static void onPause() {
    }

    public static boolean isInitialized() {
        return s_instance != null;
    }

    /**
     * Creates the instance and registers the listener only on the first call. Later calls return
     * the same instance and ignore their argument.
     */
    public static AmazonIapManager startup(SpaceMinerIncActivity mainActivity) {
        if (s_instance == null) {
            s_instance = new AmazonIapManager(mainActivity);
            AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(s_instance);

            Log.d(TAG, "onCreate: registering PurchasingListener");
            // The SDK delivers all responses to this listener, which forwards them to s_instance.
            PurchasingService.registerListener(mainActivity.getApplicationContext(), purchasingListener);
            Log.d(TAG, "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
        }

        return s_instance;
    }

    public static AmazonIapManager getInstance() {
        return s_instance;
    }

    // Sets the pointer to the C++ object so we can call the native method
    public static void setCInterfacePointer(long pointerToCaller) {
        sPointerToCaller = pointerToCaller;
    }

    /**
     * Overload that supplies the stored native pointer.
     */
    public static void triggerMessage(int messageType, int extra0, int extra1)
    {
        triggerMessage(sPointerToCaller, messageType, extra0, extra1);
    }

    /**
     * Returns the flag set by setBillingEnabled, which stays false until update() has delivered at
     * least one product.
     */
    public static boolean isBillingSupported() {
        if (s_instance != null) {
            // For now, just return static billingSupported flag.
            if (s_billingSupported) {
                Log.d(TAG, "isBillingSupported : TRUE");
            } else {
                Log.d(TAG, "isBillingSupported : FALSE");
            }

            return s_billingSupported;
        } else {
            Log.d(TAG, "isBillingSupported : s_instance is NULL, returning FALSE.");
        }

        return false;
    }

    public static void requestProductData() {
        Log.d(TAG, "requestProductData");

        // The fixed set of SKUs to query. The reply comes to onProductDataResponse, and any SKUs
        // not found come back as unavailable.
        final Set<String> productSkus = new HashSet<String>();
        productSkus.add("infinium_005");
        productSkus.add("infinium_010");
        productSkus.add("infinium_020");
        productSkus.add("infinium_050");
        productSkus.add("infinium_100");

        PurchasingService.getProductData(productSkus);
    }

    /**
     * Starts a purchase of itemId; secondaryItemId is only logged. Returns the SDK request id as a
     * string, or null when startup has not run, in which case no purchase is started.
     */
    public static String requestPurchase(final String itemId, final String secondaryItemId) {
        if (s_instance != null) {
            final RequestId purchaseRequestId = PurchasingService.purchase(itemId);
            Log.d(TAG, "Requesting purchase of itemId: " + itemId + " and secondaryItemId: " + secondaryItemId
                    + " with requestId " + purchaseRequestId.toString());

            return purchaseRequestId.toString();
        }

        return null;
    }

    /**
     * Reports the receipt id passed in itemId as fulfilled. Any exception is logged and swallowed,
     * so the caller never sees a failure.
     */
    public static void confirmTransaction(final String itemId, final String requestId, final String secondaryItemId) {
        try {
            Log.d(TAG, "Confirming Transaction with receipt id " + itemId + " and secondaryItemId " + secondaryItemId);
            PurchasingService.notifyFulfillment(itemId, FulfillmentResult.FULFILLED);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to grant consumable purchase, with error " + t.getMessage());
        }
    }

    /**
     * Maps a marketplace country code to a currency code, so "DE" gives "EUR". A null marketplace
     * restores "USD".
     */
    public void setMarketplace(String marketPlace) {
        if (marketPlace == null) {
            AmazonIapManager.s_currencyCode = DEFAULT_CURRENCY_CODE;
        } else {
            AmazonIapManager.s_currencyCode = getCurrencyCode(marketPlace);
        }
    }

    /**
     * Queues the fetch outcome. Only the latest value set before update() is delivered, because an
     * unconsumed earlier value is overwritten.
     */
    public synchronized void setProductDataGetFailed() {
        s_enqueuedGetResponse = Boolean.FALSE;
    }

    public synchronized void setProductDataGetSucceeded() {
        s_enqueuedGetResponse = Boolean.TRUE;
    }

    /**
     * Drains the queues on the calling thread; does nothing before startup.
     */
    public static void update() {
        if (AmazonIapManager.s_instance != null) {
            AmazonIapManager.s_instance.processEnqueuedProductResults();
        }
    }



    private AmazonIapManager(SpaceMinerIncActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.context = mainActivity.getApplicationContext();
    }

    // Called from the PurchasingListener upon a successful response to getProductData
    public void enablePurchaseForSkus(Map<String, Product> items) {
        enqueueProduct(items);
    }

    private synchronized void enqueueProduct(Map<String, Product> items) {
        s_enqueuedProducts.add(items);
    }

    /**
     * Walks the queue from the end, so each remove(i) takes the last element and no index shifts.
     * As a result, newer maps are delivered before older ones.
     */
    private synchronized void processEnqueuedProductResults() {
        for (int i = s_enqueuedProducts.size() - 1; i >= 0; --i) {
            Map<String, Product> items = s_enqueuedProducts.remove(i);

            // Iterate through the successfully queried SKUS and add them.
            for(Map.Entry<String, Product> entry : items.entrySet())
            {
                final String sku = entry.getKey();
                Product product = entry.getValue();
                // Numeric price parsed from the display string, so "$0.99" gives 0.99.
                final double price = getPrice(product.getPrice());
                final String currencyCode = AmazonIapManager.s_currencyCode;

                Log.d(TAG, "AVAILABLE SKU DETAILS:" +
                        " title: " + product.getTitle() +
                        " product type: " + product.getProductType() +
                        " sku: " + product.getSku() +
                        " price: " + product.getPrice() +
                        " numeric price: " + price +
                        " description: " + product.getDescription() +
                        " assumed currency code: " + currencyCode
                );

                addProductDataFromJava(
                        sPointerToCaller,
                        product.getSku(),
                        product.getPrice(),
                        currencyCode,
                        price);

                // Any delivered product marks billing as supported; an empty map leaves the flag
                // unchanged.
                setBillingEnabled(true);
            }
        }

        // The outcome is reported after all queued products, so native code has the product list
        // before it learns that the fetch succeeded.
        if (s_enqueuedGetResponse != null) {
            if (s_enqueuedGetResponse.equals(Boolean.TRUE)) {
                productDataGetSucceeded(sPointerToCaller);
            } else {
                productDataGetFailed(sPointerToCaller);
            }

            // Cleared so that each outcome is reported only once.
            s_enqueuedGetResponse = null;
        }
    }

    // Called from the PurchasingListener for SKUs that are unavailable or invalid
    public void disablePurchaseForSkus(Set<String> skus) {
        if (skus != null) {
            for (String sku : skus) {
                Log.d(TAG, "UNAVAILABLE SKU: " + sku);
                removeProductDataFromJava(sPointerToCaller, sku);
            }
        }
    }

    /**
     * Gets the currency code from the marketplace string by Locale. If the marketplace is null,
     * empty or not a supported country, returns a default currency code.
     */
    private static String getCurrencyCode(final String marketplace) {
        String currencyCode = DEFAULT_CURRENCY_CODE;
        if (marketplace == null || marketplace.isEmpty()) {
            Log.d(TAG, "(getCurrencyCode) Market place string is null or empty.");
            return currencyCode;
        }

        try {
            // The marketplace is treated as an ISO 3166 country code. If Currency rejects the
            // resulting locale, it throws IllegalArgumentException and the default code stays.
            currencyCode = Currency.getInstance(new Locale("", marketplace)).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "locale's country: " + marketplace + " is not a supported ISO 3166 country. ");
        }

        return currencyCode;
    }

    /**
     * This gets the price numeric value for C++ from the price string sent by the Amazon Appstore.
     * If the price is missing or in an unsupported format, the price is set to 0 and a message
     * is sent to the log.
     */
    private static double getPrice(final String price) {
        double priceAsDouble = 0;

        if (price == null || price.isEmpty()) {
            Log.d(TAG, "(getPriceAmountMicros) Price string is null or empty.");
            priceAsDouble = DEFAULT_PRICE;
        } else {
            // Takes the first run of digits with an optional decimal part, so "USD 4.99" gives
            // 4.99 and "12" gives 12.0.
            final Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
            final Matcher matcher = pattern.matcher(price);

            if(matcher.find()){
                String priceMatch = matcher.group(0);
                priceAsDouble = Double.parseDouble(priceMatch);
            } else {
                Log.d(TAG, "(getPriceAmountMicros) price: " + price + " has an unsupported format");
                priceAsDouble = DEFAULT_PRICE;
            }
        }

        return priceAsDouble;
    }

    /**
     * Forwards a non-cancelled consumable receipt to native code with salt "0" and the SDK request
     * id in the secondaryItemId slot. Exceptions, such as one from a null userData, are logged and
     * dropped.
     */
    public void handleConsumablePurchase(final Receipt receipt, final UserData userData, final String amazonPurchaseRequestId) {
        try {
            if (receipt.isCanceled()) {
                // Should never happen.
                Log.d(TAG, "Canceled comsumable purchase. This should not happen");
            } else {
                final String itemId = receipt.getSku();
                final String receiptId = receipt.getReceiptId();
                final String userId = userData.getUserId();
                sendPurchaseTransaction(sPointerToCaller, "0", itemId, receiptId, userId, amazonPurchaseRequestId);
            }
        } catch (Throwable t) {
            Log.d(TAG, "Error handling consumable purchase " + t);
        }
    }

    /**
     * Only CONSUMABLE receipts are passed on; subscription and entitled receipts are logged and go
     * no further.
     */
    public void handleReceipt(final Receipt receipt, final UserData userData, final String requestId) {
        switch (receipt.getProductType()) {
            case SUBSCRIPTION:
                Log.d(TAG, "Error handling receipt: unspupported type: SUBSCRIPTION.");
                break;
            case CONSUMABLE:
                handleConsumablePurchase(receipt, userData, requestId);

                break;
            case ENTITLED:
                Log.d(TAG, "Error handling receipt: unspupported type: ENTITLED.");
                break;
        }
    }

    /**
     * Every purchase failure reaches native code as a cancelled payment, and the sku is not
     * forwarded.
     */
    public void purchaseFailed(String sku) {
        Log.d(TAG, "Triggering STORE_MSG_PURCHASE_FAILURE_PAYMENT_CANCELLED.");
        triggerMessage(STORE_MSG_PURCHASE_FAILURE_PAYMENT_CANCELLED, 0, 0);
    }

    /**
     * Sent as a restart failure message with no extra data.
     */
    public void purchaseNotSupported(String sku) {
        triggerMessage(STORE_MSG_REQUEST_FAILURE_RESTART, 0, 0);
    }

    /**
     * Clears all product data on the native side at once.
     */
    public void disableAllPurchases() {
        clearProductDataFromJava(sPointerToCaller);
    }

    public void setBillingEnabled(boolean enabled) {
        if (enabled) {
            Log.d(TAG, "setBillingEnabled: TRUE");
        } else {
            Log.d(TAG, "setBillingEnabled: FALSE");
        }

        s_billingSupported = enabled;
    }

    /**
     * Asks native code to drop request mappings for the product. productId may be null when a
     * response had no receipt.
     */
    public void removeSecondaryMappingsForProductId(String productId) {
        removeRequestSecondaryItemMappingsNative(sPointerToCaller, productId);
    }

    public static native void triggerMessage(long pointerToCaller, int messageType, int extra0, int extra1);
    public static native void clearProductDataFromJava(long pointerToCaller);
    public static native void addProductDataFromJava(long pointerToCaller, String sku, String priceString, String currencyCode, double priceDouble);
    public static native void removeProductDataFromJava(long pointerToCaller, String sku);
    public static native void sendPurchaseTransaction(long pointerToCaller, String salt, String itemId, String receiptId, String userId, String secondaryItemId);
    public static native void productDataGetSucceeded(long pointerToCaller);
    public static native void productDataGetFailed(long pointerToCaller);
    public static native void removeRequestSecondaryItemMappingsNative(long pointerToCaller, final String productId);
}
