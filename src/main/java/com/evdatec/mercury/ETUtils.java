/*
 * Loads the ethereal.properties asset into one static Properties table when startup runs, and
 * getProperty reads from it. Before startup, getProperty returns null. If the asset is missing, a
 * stack trace is printed and the table stays empty.
 */
package com.evdatec.mercury;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ETUtils {

	static public void startup(Context inContext) {
		s_properties = new Properties();
		try (InputStream properties = inContext.getResources().getAssets().open("ethereal.properties")) {
			s_properties.load(properties);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static public String getProperty(String inName) {
		if(s_properties == null) {
			return null;
		}
		return s_properties.getProperty(inName);
	}

	static private Properties s_properties;

}
