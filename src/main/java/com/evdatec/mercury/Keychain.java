/*
 * Stores and reads one password per username through an ObscuredSharedPreferences built over the
 * saved activity's private preferences. startUp must run first, because both other methods
 * dereference that activity. Each call builds a new wrapper.
 */
package com.evdatec.mercury;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Keychain 
{
	private static Activity s_context;
	
	private Keychain() 
	{
		
	}
	
	public static void startUp(Activity act)
	{
		s_context = act;
	}

	public static String getPasswordForUsername(String username)
	{
		final ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(s_context, s_context.getPreferences(Context.MODE_PRIVATE));
		return prefs.getString(username, "");
	}

	public static void storePasswordForUsername(String username, String password)
	{
		final ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(s_context, s_context.getPreferences(Context.MODE_PRIVATE));
        final SharedPreferences.Editor edits = prefs.edit();
        edits.putString(username, password);
        edits.commit();
	}
}
