/*
 * Reads and writes typed values in one private preferences file through static helpers. The file
 * is always resolved through the application context, so any context passed in maps to the same
 * storage. Each type has one form that uses Mercury's primary activity and one that takes an
 * explicit context. With no context, writes are skipped and reads return the caller's default.
 */
package com.evdatec.mercury;

import android.content.Context;
import android.content.SharedPreferences;

public class HGSharedPreferences 
{
	private static final String PREFS_NAME = "SharedPreferences";
	
	/**
	 * getApplicationContext makes the result independent of which context was passed; a null
	 * context yields null, which every caller treats as nothing to do.
	 */
	private static SharedPreferences getSharedPreferences(Context context)
	{
		if (context == null)
			return null;
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Before Mercury.setPrimaryActivity has run, the primary activity is null, so this and the
	 * other context-less writes do nothing.
	 */
	public static void putBoolean(String key, boolean value)
	{
		putBoolean(Mercury.getPrimaryActivity(), key, value);
	}
	
	public static void putBoolean(Context context, String key, boolean value)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
		{
			// Each write opens its own editor and commits one value; commit writes to storage
			// before returning, which blocks the calling thread for the disk write.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		return getBoolean(Mercury.getPrimaryActivity(), key, defaultValue);
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		// The default comes back both for an absent key and for a missing context; reading a key
		// stored under a different type makes SharedPreferences throw ClassCastException.
		if (prefs != null)
			return prefs.getBoolean(key, defaultValue);
		return defaultValue;
	}
	
	public static void putFloat(String key, float value)
	{
		putFloat(Mercury.getPrimaryActivity(), key, value);
	}
	
	public static void putFloat(Context context, String key, float value)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(key, value);
			editor.commit();
		}
	}

	public static float getFloat(String key, float defaultValue)
	{
		return getFloat(Mercury.getPrimaryActivity(), key, defaultValue);
	}
	
	public static float getFloat(Context context, String key, float defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
			return prefs.getFloat(key, defaultValue);
		return defaultValue;
	}

	public static void putInt(String key, int value)
	{
		putInt(Mercury.getPrimaryActivity(), key, value);
	}
	
	public static void putInt(Context context, String key, int value)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public static int getInt(String key, int defaultValue)
	{
		return getInt(Mercury.getPrimaryActivity(), key, defaultValue);
	}
	
	public static int getInt(Context context, String key, int defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
			return prefs.getInt(key, defaultValue);
		return defaultValue;
	}
	
	public static void putLong(String key, long value)
	{
		putLong(Mercury.getPrimaryActivity(), key, value);
	}
	
	public static void putLong(Context context, String key, long value)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	public static long getLong(String key, long defaultValue)
	{
		return getLong(Mercury.getPrimaryActivity(), key, defaultValue);
	}
	
	public static long getLong(Context context, String key, long defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
			return prefs.getLong(key, defaultValue);
		return defaultValue;
	}
	
	public static void putString(String key, String value)
	{
		putString(Mercury.getPrimaryActivity(), key, value);
	}
	
	public static void putString(Context context, String key, String value)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			// In SharedPreferences, a null value passed to putString removes the key.
			editor.putString(key, value);
			editor.commit();
		}
	}

	public static String getString(String key, String defaultValue)
	{
		return getString(Mercury.getPrimaryActivity(), key, defaultValue);
	}
	
	public static String getString(Context context, String key, String defaultValue)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		// This can return null when defaultValue is null and the key is absent.
		if (prefs != null)
			return prefs.getString(key, defaultValue);
		return defaultValue;
	}
}
