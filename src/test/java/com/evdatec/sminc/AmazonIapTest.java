/*
 * Tests the Amazon in-app purchase path: starting AmazonIapManager from the activity, and the
 * engine calls AmazonPurchasingListener makes for each user-data, product-data, purchase and
 * purchase-updates response. All of this uses one static manager, started at most once per JVM by
 * listener(). Each test then sets its own C interface pointer, and lines() keeps only the engine
 * calls tagged with that pointer. Product data is buffered and reaches the engine only on
 * AmazonIapManager.update().
 */
package com.evdatec.sminc;

import static com.amazon.device.iap.model.ProductType.CONSUMABLE;
import static org.junit.Assert.*;

import com.amazon.device.iap.model.*;
import com.evdatec.mercury.EngineLog;
import com.evdatec.sminc.SpaceMinerIncActivity.AppStore;
import com.evdatec.sminc.iap.amazonappstore.AmazonIapManager;
import com.evdatec.sminc.iap.amazonappstore.AmazonPurchasingListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonIapTest
{
    /**
     * A shared user whose ID "u" appears in every sendPurchaseTransaction line.
     */
    private static final UserData USER = new UserData("u", "US");

    /** In Amazon mode create starts AmazonIapManager and resume's NOT_SUPPORTED answers clear the products. */
    @Test
    public void amazonStoreStartsAndResumeDisablesBilling()
    {
        // The pointer is set before the activity is built, so the clear call made during start-up
        // is tagged with 7100.
        AmazonIapManager.setCInterfacePointer(7100);
        SpaceMinerIncActivity.APP_STORE = AppStore.AmazonMarketplace;
        try
        {
            Robolectric.buildActivity(SpaceMinerIncActivity.class).setup();
        }
        finally
        {
            // The static store is switched back in finally, before the assertions, so a failing
            // check cannot leave later tests in Amazon mode.
            SpaceMinerIncActivity.APP_STORE = AppStore.GooglePlay;
        }
        assertTrue(AmazonIapManager.isInitialized());
        assertEquals(List.of("AmazonIapManager.clearProductDataFromJava(7100)"), lines(7100));
        assertFalse(AmazonIapManager.isBillingSupported());
    }

    /** Unavailable SKUs go at once; products priced in the marketplace's currency, then success, on update. */
    @Test
    public void productDataReachesEngineOnUpdate()
    {
        AmazonPurchasingListener l = listener(7101);
        l.onUserDataResponse(new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.SUCCESSFUL, new UserData("u", "DE")));
        // An unavailable SKU is removed from the engine at once, while the available product waits
        // for update().
        l.onProductDataResponse(products("a", "EUR 1.99", "gone"));
        assertEquals(List.of("AmazonIapManager.removeProductDataFromJava(7101, gone)"), lines(7101));
        AmazonIapManager.update();
        // The final list has a single add and success line for this batch, so the second update()
        // sends nothing again.
        AmazonIapManager.update();
        assertTrue(AmazonIapManager.isBillingSupported());
        l.onUserDataResponse(new UserDataResponse(new RequestId(), UserDataResponse.RequestStatus.FAILED, null));
        // After the failed user-data response, the currency sent is USD, and the unparseable price
        // "free" is sent as 0.
        l.onProductDataResponse(products("b", "free"));
        AmazonIapManager.update();
        assertEquals(List.of("AmazonIapManager.removeProductDataFromJava(7101, gone)",
            "AmazonIapManager.addProductDataFromJava(7101, a, EUR 1.99, EUR, 1.99)",
            "AmazonIapManager.productDataGetSucceeded(7101)",
            "AmazonIapManager.addProductDataFromJava(7101, b, free, USD, 0)",
            "AmazonIapManager.productDataGetSucceeded(7101)"), lines(7101));
    }

    /** Each purchase status sends its own engine calls; canceled and entitled receipts send nothing. */
    @Test
    public void purchaseResponsesByStatus()
    {
        AmazonPurchasingListener l = listener(7102);
        RequestId id = new RequestId();
        // All six responses share one RequestId, so the expected transaction line can be built
        // from id.
        PurchaseResponse.RequestStatus[] st = {PurchaseResponse.RequestStatus.SUCCESSFUL, PurchaseResponse.RequestStatus.SUCCESSFUL,
            PurchaseResponse.RequestStatus.SUCCESSFUL, PurchaseResponse.RequestStatus.FAILED,
            PurchaseResponse.RequestStatus.NOT_SUPPORTED, PurchaseResponse.RequestStatus.INVALID_SKU};
        for (int i = 0; i < st.length; i++)
        {
            l.onPurchaseResponse(new PurchaseResponse(id, st[i], USER,
                new Receipt("r" + i, "s" + i, i == 2 ? ProductType.ENTITLED : CONSUMABLE, i == 1)));
        }
        // Receipts s3, s4 and s5 each drop their request mappings; the INVALID_SKU receipt s5 is
        // also removed from the product data.
        assertEquals(List.of("AmazonIapManager.sendPurchaseTransaction(7102, 0, s0, r0, u, " + id + ")",
            "AmazonIapManager.triggerMessage(7102, 15, 0, 0)",
            "AmazonIapManager.removeRequestSecondaryItemMappingsNative(7102, s3)",
            "AmazonIapManager.triggerMessage(7102, 9, 0, 0)",
            "AmazonIapManager.removeRequestSecondaryItemMappingsNative(7102, s4)",
            "AmazonIapManager.removeProductDataFromJava(7102, s5)",
            "AmazonIapManager.removeRequestSecondaryItemMappingsNative(7102, s5)"), lines(7102));
    }

    /** Updates: receipts are sent and hasMore asks again (answered NOT_SUPPORTED); FAILED clears and drops mappings. */
    @Test
    public void purchaseUpdatesByStatus()
    {
        AmazonPurchasingListener l = listener(7103);
        // Billing is switched on first, so the false result below must come from the follow-up
        // request that hasMore triggers.
        AmazonIapManager.getInstance().setBillingEnabled(true);
        RequestId id = new RequestId();
        l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER,
            List.of(new Receipt("r1", "s1", CONSUMABLE, false)), true));
        assertFalse(AmazonIapManager.isBillingSupported());
        l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, USER,
            Arrays.asList(new Receipt("r2", "s2", CONSUMABLE, false), null), false));
        assertEquals(List.of("AmazonIapManager.sendPurchaseTransaction(7103, 0, s1, r1, u, " + id + ")",
            "AmazonIapManager.clearProductDataFromJava(7103)",
            "AmazonIapManager.clearProductDataFromJava(7103)",
            "AmazonIapManager.removeRequestSecondaryItemMappingsNative(7103, s2)",
            "AmazonIapManager.removeRequestSecondaryItemMappingsNative(7103, null)"), lines(7103));
    }

    private static AmazonPurchasingListener listener(long ptr)
    {
        // The manager is static and started only once per JVM; later calls just retag it with a
        // new pointer.
        if (!AmazonIapManager.isInitialized())
        {
            AmazonIapManager.startup(Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().get());
        }
        AmazonIapManager.setCInterfacePointer(ptr);
        // Each call builds a new listener on the shared manager instance.
        return new AmazonPurchasingListener(AmazonIapManager.getInstance());
    }

    /**
     * Set.of throws on duplicates, so the unavailable SKUs must be distinct; with none, the set is
     * empty.
     */
    private static ProductDataResponse products(String sku, String price, String... unavailable)
    {
        return new ProductDataResponse(new RequestId(), ProductDataResponse.RequestStatus.SUCCESSFUL,
            Map.of(sku, new Product(sku, CONSUMABLE, "t", "d", price)), Set.of(unavailable));
    }

    private static List<String> lines(long ptr)
    {
        // Matching "(" + ptr ties each line to one test. The four pointers 7100 to 7103 have the
        // same width, so none of their tags is a prefix of another.
        return EngineLog.lines().stream().filter(s -> s.startsWith("AmazonIapManager.") && s.contains("(" + ptr)).toList();
    }
}
