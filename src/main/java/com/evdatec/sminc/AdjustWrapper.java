/*
 * Static wrappers pass app lifecycle, event, revenue and deep-link calls to the Adjust SDK.
 * onCreate builds the SDK config from the app token and environment in the manifest meta-data. The
 * other methods forward their arguments directly.
 */
package com.evdatec.sminc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

public class AdjustWrapper {

	private static final String TAG = "AdjustWrapper";

	public static void onCreate(Context context) 
	{
	    //read the app token and environment (sandbox/production) values from the AndroidManifest meta-data
	    try
	    {
	        String packageName = context.getPackageName();
	        // The GET_META_DATA flag is what fills appInfo.metaData; without it the bundle read
	        // below is not loaded.
	        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	        // If either key is missing, get returns null and toString throws. The catch below logs
	        // this, and Adjust.onCreate is never reached.
	        String appToken = appInfo.metaData.get("AdjustAppToken").toString();
	        String environment = appInfo.metaData.get("AdjustEnvironment").toString();
	        
	        AdjustConfig config = new AdjustConfig(context, appToken, environment);
	        Adjust.onCreate(config);
	    }
	    catch ( Exception e ) {
	        // Failures are only logged at debug level, and onCreate returns normally to its
	        // caller.
	        Log.d(TAG, "Exception creating Adjust: " + e);
	    }
	}
	
	public static void onResume(Context context) 
	{
	    Adjust.onResume();
	}
	
	public static void onPause() 
	{
	    Adjust.onPause();
	}
	
	public static void trackEvent ( String eventToken) 
	{
		AdjustEvent event = new AdjustEvent ( eventToken );
		Adjust.trackEvent(event);
	}
	    
	public static void trackInAppPurchase ( String eventToken, String currencyCode, float grossPrice, String transactionId) 
	{
		AdjustEvent event = new AdjustEvent ( eventToken );
		// grossPrice is sent as the revenue amount in currencyCode. For example, 0.99 with "USD"
		// attaches 0.99 USD to the event named by eventToken.
		event.setRevenue(grossPrice, currencyCode);
		Adjust.trackEvent(event);
	}
	    
	public static void trackOfferWallRedemption ( String eventToken, String currencyCode, float grossPrice, String transactionId) 
	{
		//Offer wall redemptions are tracked the same way as in-app purchases
		trackInAppPurchase(eventToken, currencyCode, grossPrice, transactionId);
	}
	    
	public static void handleDeepLink (Activity activity) 
	{
	    Intent intent = activity.getIntent();
	    // getIntent returns the intent that started the activity, unless setIntent has replaced
	    // it. Its data URI is the one handed to Adjust.
	    Uri uri = intent.getData();
	    Adjust.appWillOpenUrl(uri);
	}
}
