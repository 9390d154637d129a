/*
 * Receives Amazon in-app purchasing callbacks in a singleton observer and passes their results to
 * native methods. startup creates the instance. onSdkAvailable then asks for the user id, and the
 * response sets the user flag. requestProductData and requestPurchase each start one request,
 * whose id is kept in m_currentRequestId until its response clears it. After the first successful
 * product query, the helper pages through past purchases from a saved offset. It repeats while
 * more pages remain or a page request failed.
 */
package com.evdatec.sminc.iap.amazonappstore;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashSet;
import java.util.Set;

public class AmazonHelper extends BasePurchasingObserver
{
	private static final String kLogTag = "AmazonObserver";

	public static AmazonHelper getInstance() { return s_instance; }
	/**
	 * This replaces any earlier instance. getInstance returns null until startup has run.
	 */
	public static void startup(Context context) { s_instance = new AmazonHelper(context); }

	public void getExistingPurchases()
	{
		// A zero handle means setCInstance has not stored a native instance. In that case no
		// request is sent and the requested flag stays false.
		if (m_cInstance != 0)
		{
			PurchasingManager.initiatePurchaseUpdatesRequest(m_lastOffset);
			m_existingPurchasesRequested = true;
		}
	}

	/**
	 * Purchasing counts as available only when all three hold: the user id succeeded, a native
	 * handle is set, and the product list was marked retrieved.
	 */
	public boolean isIapAvailable() 		{ return m_userSet && (m_cInstance != 0) && m_productListRetrieved; }
	public boolean existingPurchasesRequested() { return m_existingPurchasesRequested; }
	public boolean productListRetrieved()	{ return m_productListRetrieved; }
	/**
	 * Only this setter marks the list retrieved; the response handlers in this class never set the
	 * flag.
	 */
	public void productListRetreived()	{ m_productListRetrieved = true; }
	public boolean userSet() 				{ return m_userSet; }
	public void requestPurchase(String sku)
	{
		// The assert requires that no tracked request is outstanding. The returned id is kept so
		// onPurchaseResponse can recognize its own reply.
		assert (m_currentRequestId == null);
		m_currentRequestId = PurchasingManager.initiatePurchaseRequest(sku);
	}

	public String getCurrentUser() 			{ return m_currentUser; }
	public void setCurrentUser(String user) { m_currentUser = user; }
	public void setCInstance(long cInstance){ m_cInstance = cInstance; }

	private AmazonHelper(Context context){ super(context); }

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {

		if(getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			setCurrentUser(getUserIdResponse.getUserId());
			m_userSet = true;
		} else {
			// On failure the user is reset to empty, which makes isIapAvailable false.
			m_currentUser = "";
			m_userSet = false;
		}

	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

		if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
		{
			for(Receipt receipt : purchaseUpdatesResponse.getReceipts())
			{
				// Each receipt is passed to native code with the user and request ids taken from
				// the whole response.
				processPurchaseUpdate(receipt.getPurchaseToken(), purchaseUpdatesResponse.getUserId(), purchaseUpdatesResponse.getRequestId(), receipt.getSku());
			}
			// The offset advances only on success, so a retry after FAILED reads again from the
			// last good position.
			m_lastOffset = purchaseUpdatesResponse.getOffset();
		}
		// When isMore is set, this fetches the next page. After a FAILED status, it asks again
		// from the same offset, with no count of attempts.
		if( purchaseUpdatesResponse.isMore()
			|| (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED) )
		{
			getExistingPurchases();
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		// Clears the tracked ID for the response to the request this object started, before
		// native code hears of the result and may start a new request.
		if( (m_currentRequestId != null) && (m_currentRequestId.equals(response.getRequestId())) )
		{
			m_currentRequestId = null;
		}
		boolean success = true;
		switch (response.getItemDataRequestStatus()) {
		// Example: three skus are requested and one is unavailable. That one is marked
		// unavailable, and the other two fall through to SUCCESSFUL handling. If all three are
		// unavailable, the item data is empty and the query is reported as failed.
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			for(String sku : response.getUnavailableSkus())
			{
				setItemUnavailable(sku);
			}
			// If none of the requested products are available,
			// act as if the whole product query failed
			if (response.getItemData().isEmpty()) {
				success = false;
				requestProductDataComplete(success);
				break;
			}
			// else fall through
		case SUCCESSFUL:
			for (Item item : response.getItemData().values()) {
				setItemData(item.getDescription(), item.getPrice(), item.getSku(), item.getTitle());
			}
			requestProductDataComplete(success);

			// Past purchases are requested only once, after the first successful product query.
			// Later pages come from onPurchaseUpdatesResponse.
			if(!existingPurchasesRequested())
			{
				getExistingPurchases();
			}

			break;
		case FAILED:
			success = false;
			requestProductDataComplete(success);
			break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {

		boolean success = true;
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			// Native code hears of a success before the tracked id is cleared below.
			purchaseComplete(response.getReceipt().getPurchaseToken(), response.getUserId(), response.getRequestId(), response.getReceipt().getSku());
			break;
		// Every status other than SUCCESSFUL counts as a failed purchase.
		default:
			success = false;
			break;
		}

		// The id is cleared before purchaseFailed runs. A failure handler can then start a new
		// purchase without tripping the assert in requestPurchase.
		if( (m_currentRequestId != null) && (m_currentRequestId.equals(response.getRequestId())) )
		{
			m_currentRequestId = null;
		}

		if(!success)
		{
			purchaseFailed();
		}
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		// Asking for the user id is the first step once the SDK reports it is available.
		PurchasingManager.initiateGetUserIdRequest();
	}

	public void requestProductData(String[] productList)
	{
		// The set drops duplicate skus; for example, {"a","a","b"} requests two items.
		Set<String> productSet = new HashSet<String>();
		for(String product : productList)
		{
			productSet.add(product);
		}
		assert(m_currentRequestId == null);
		m_currentRequestId = PurchasingManager.initiateItemDataRequest(productSet);
	}

	/**
	 * This is true while a product-data or purchase request started here has had no response yet.
	 */
	public boolean isMakingProductRequest() { return m_currentRequestId != null; }
	/**
	 * These methods are implemented in native code and bound through JNI.
	 */
	private native void setItemUnavailable(String sku);
	private native void setItemData(String desc, String price, String sku, String title);
	private native void requestProductDataComplete(boolean success);

	private native void purchaseComplete(String purchaseToken, String userId, String requestId, String sku);
	private native void purchaseFailed();
	private native void processPurchaseUpdate(String purchaseToken, String userId, String requestId, String sku);

	private String m_currentUser = "";
	/**
	 * Handle to the native counterpart; zero means none has been set.
	 */
	private long m_cInstance = 0;
	private String m_currentRequestId = null;
	private boolean m_userSet = false;
	/**
	 * Starts at the beginning of the purchase history and moves forward after each successful
	 * updates page.
	 */
	private Offset m_lastOffset = Offset.BEGINNING;
	private boolean m_existingPurchasesRequested = false;
	private boolean m_productListRetrieved = false;

	private static AmazonHelper s_instance = null;
}
