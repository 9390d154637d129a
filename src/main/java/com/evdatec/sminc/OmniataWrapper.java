/*
 * Forwards analytics calls to the Omniata SDK and collects per-event parameters in one shared
 * static JSON object. The set*Parameter methods add keys to that object. The next tracking call
 * sends it and then replaces it with an empty one, so parameters apply to a single event.
 * Exceptions from each SDK call are caught and logged at debug level rather than thrown to the
 * caller. initialize gets its activity from Mercury.getPrimaryActivity instead of taking one as an
 * argument.
 */
package com.evdatec.sminc;

import android.app.Activity;
import android.util.Log;

import com.omniata.android.sdk.Omniata;
import com.evdatec.mercury.Mercury;

import org.json.JSONException;
import org.json.JSONObject;

public class OmniataWrapper
{
	public static void initializeLogging()
	{
		Omniata.setLogLevel( Log.ERROR );
	}
	
	public static void initialize( String apiKey, String userId, String orgName )
	{
		try {
			Activity mainActivity = Mercury.getPrimaryActivity();
			Omniata.initialize( mainActivity, apiKey, userId, orgName );
		} catch (Exception e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void setUserId( String userId )
	{
		try {
			Omniata.setUserId(userId);
		} catch (Exception e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void trackSessionStarted()
	{
		try {
			Omniata.trackLoad(s_eventParameters);
		} catch (Exception e) {
			Log.d( TAG, e.getMessage() );
		}
		// The parameters are cleared even when tracking threw, so a failed event's parameters do
		// not carry into the next one.
		clearEventParameters();
	}
	
	public static void trackInAppPurchase(String currencyCodeStr, float grossPrice)
	{
		try {
			Omniata.trackRevenue(grossPrice, currencyCodeStr, s_eventParameters);
		} catch (Exception e) {
			Log.d( TAG, e.getMessage() );
		}
		clearEventParameters();
	}
	
	public static void trackOfferWallRedemption(String currencyCodeStr, float grossPrice)
	{
		try {
			Omniata.trackRevenue(grossPrice, currencyCodeStr, s_eventParameters);
		} catch (Exception e) {
			Log.d( TAG, e.getMessage() );
		}
		clearEventParameters();
	}
	
	public static void setEventIntParameter(String key, int value)
	{
		try {
			// Putting an existing key replaces its value, so the last setter call before a track
			// wins. A null key makes put throw JSONException, which is only logged.
			s_eventParameters.put(key, value);
		} catch (JSONException e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void setEventLongParameter(String strKey, long lValue)
	{
		try {
			s_eventParameters.put(strKey, lValue);
		} catch (JSONException e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void setEventFloatParameter(String key, float value)
	{
		try {
			// The float is widened to double for put.
			s_eventParameters.put(key, value);
		} catch (JSONException e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void setEventDoubleParameter(String key, double value)
	{
		try {
			// JSONObject rejects NaN and infinite doubles with JSONException, so the key stays
			// unset and only a log line is written.
			s_eventParameters.put(key, value);
		} catch (JSONException e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void setEventStringParameter(String key, String value)
	{
		try {
			s_eventParameters.put(key, value);
		} catch (JSONException e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void setEventNullParameter(String key)
	{
		try {
			// JSONObject.NULL keeps the key present with a JSON null value. Putting a Java null
			// would remove the key instead.
			s_eventParameters.put(key, JSONObject.NULL);
		} catch (JSONException e) {
			Log.d( TAG, e.getMessage() );
		}
	}
	
	public static void clearEventParameters()
	{
		// A new object is assigned rather than the old one being emptied, so the previous object
		// keeps its contents.
		s_eventParameters = new JSONObject();
	}
	
	public static void trackEvent(String eventName)
	{
		try {
			Omniata.track(eventName, s_eventParameters);
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null" before it is
			// logged.
			Log.d( TAG, String.valueOf(e.getMessage()) );
		}
		clearEventParameters();
	}
	
	private static final String TAG = "OmniataWrapper";
	/**
	 * Shared by all callers and replaced after each track call. It holds the parameters for the
	 * next event only.
	 */
	private static JSONObject s_eventParameters			= new JSONObject();
}
