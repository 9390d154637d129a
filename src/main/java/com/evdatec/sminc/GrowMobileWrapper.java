/*
 * Static pass-throughs to the GrowMobileSDK: an initialize call with app id and secret key, then
 * reports of opens, purchases, custom actions, ad views and offer-wall redemptions. Each one
 * forwards its arguments unchanged.
 */
package com.evdatec.sminc;

import android.content.Context;

import com.growmobile.GrowMobileSDK;

public class GrowMobileWrapper {

	public static void initialize( Context context, String appId, String secretKey )
	{
		GrowMobileSDK.initialize(context, appId, secretKey);
	}

	public static void reportOpen()
	{
		GrowMobileSDK.reportOpen();
	}

	public static void reportInAppPurchase( String currency, float amount )
	{
		GrowMobileSDK.reportInAppPurchase(currency, amount);
	}

	public static void reportAction( String key, String value )
	{
		GrowMobileSDK.reportAction(key, value);
	}

	public static void reportAdView( String network )
	{
		GrowMobileSDK.reportAdView(network);
	}

	public static void reportOfferWallRedemption( float usdAmount, String network )
	{
		// The amount is named as US dollars here and is passed first, followed by the network
		// name.
		GrowMobileSDK.reportOfferWall(usdAmount,network);
	}

};
