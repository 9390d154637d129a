/*
 * Static helpers that expose device and locale facts to the engine. They cover date, time and
 * number formatting, time-zone offsets, email and URL intents launched from Mercury's primary
 * activity, app exit, and the fields of android.os.Build. The formatting helpers build a fresh
 * formatter on each call and switch to the US locale for some language codes. The intent helpers
 * depend on the primary activity having been set.
 */
package com.evdatec.mercury;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class HGSystemUtil 
{
	/**
	 * dateStyle and timeStyle take DateFormat style constants, and a negative value leaves that
	 * part out. At least one must be non-negative: when both are negative, getDateTimeInstance
	 * gets invalid styles and throws IllegalArgumentException. nTime is in milliseconds since the
	 * epoch.
	 */
	public static String getFormattedDate(long nTime, int dateStyle, int timeStyle, String timeZone)
	{
		// Fetch the locale default language
		Locale locale = Locale.getDefault();
		String languageCode = locale.getLanguage().toLowerCase();
		// A default locale whose language code starts with one of these four prefixes is replaced
		// by Locale.US, so names and ordering follow US conventions.
		if (languageCode.startsWith("he")||
			languageCode.startsWith("iw")||	
			languageCode.startsWith("ru")||
			languageCode.startsWith("ir"))
			locale = Locale.US;

		// Figure out the right date formatter based off the parameters
		DateFormat dFormat = null;
		// Example: dateStyle DateFormat.SHORT with timeStyle -1 picks a date-only formatter; when
		// both styles are non-negative, a combined date and time formatter is used.
		if ((timeStyle < 0) && (dateStyle >= 0))
			dFormat = DateFormat.getDateInstance (dateStyle, locale);
		else if ((timeStyle >= 0) && (dateStyle < 0))
			dFormat = DateFormat.getTimeInstance (timeStyle, locale);
		else 
			dFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
		
		// Setup the the time zone (local if not set)
		if (timeZone != null)
			dFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		
		// Perform the formatting
		Calendar cal = new GregorianCalendar();
		// The calendar only turns the epoch milliseconds into a Date; the formatter's zone decides
		// what is shown, and TimeZone.getTimeZone gives GMT for an ID it doesn't recognise.
		cal.setTimeInMillis(nTime);		
		return dFormat.format(cal.getTime());
	}

	/**
	 * Formats with a SimpleDateFormat pattern; an invalid pattern makes the constructor throw
	 * IllegalArgumentException.
	 */
	public static String getFormattedDate(long nTime, String format, String timeZone)
	{
		// Fetch the locale default language
		Locale locale = Locale.getDefault();
		String languageCode = locale.getLanguage().toLowerCase();
		// This overload checks only three prefixes, so a language matched only by the other
		// overload keeps its own locale here.
		if (languageCode.startsWith("he")||
			languageCode.startsWith("iw")||	
			languageCode.startsWith("ru"))
			locale = Locale.US;

		// Figure out the right date formatter based off the parameters
		SimpleDateFormat dFormat = new SimpleDateFormat(format, locale);
		
		// Setup the the time zone (local if not set)
		if (timeZone != null)
			dFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		
		// Perform the formatting
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(nTime);		
		return dFormat.format(cal.getTime());
	}
	
	/**
	 * Returns the default zone's standard offset from UTC in milliseconds, ignoring daylight
	 * saving; for UTC+2 that is 7200000.
	 */
	public static long getTimeZoneShift()
	{
		TimeZone tz = TimeZone.getDefault();
		return tz.getRawOffset();
	}
	
	/**
	 * Grouping is forced on, so 1234567 formats as 1,234,567 under a US default locale.
	 */
	public static String getFormattedNumber(long nValue)
	{
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		if (numberFormat.isGroupingUsed() == false)
			numberFormat.setGroupingUsed(true);		
		return numberFormat.format(nValue);
	}
	
	/**
	 * Returns true only once startActivity returns; any exception, including one from a null
	 * primary activity, is caught, printed to standard output and reported as false.
	 */
	public static boolean sendEmail(String address, String subject, String text)
	{
		boolean bSuccess = false;
		try
		{
			Activity activity = Mercury.getPrimaryActivity();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("plain/text");
			activity.startActivity(intent); 
			bSuccess = true;
		}
		catch (Exception e )
		{
			System.out.println("Exception occurred when trying to send an email: " + e);
		}
		return bSuccess;
	}
	
	/**
	 * Unlike openURLWithCatch, exceptions from a null activity or from having no app for the URL
	 * reach the caller.
	 */
	public static void openURL(String url)
	{
		Activity activity = Mercury.getPrimaryActivity();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    activity.startActivity(intent);
	}
	
	/**
	 * Returns false when startActivity throws, for example when no installed app handles the URL
	 * or the primary activity is null.
	 */
	public static boolean openURLWithCatch(String url)
	{
		Activity activity = Mercury.getPrimaryActivity();
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * With no primary activity set, nothing happens.
	 */
	public static void requestApplicationExit()
	{
		Activity activity = Mercury.getPrimaryActivity();
		if (activity != null)
			activity.finish();
	}
	
	//---------------------------------------------------------------------------------------------
	// Region settings for correct formatting of locale
	public static String getLocaleCountryCode()
	{
		Locale locale = Locale.getDefault();
		return locale.getCountry();		
	}

	public static String getLocaleLanguageCode()
	{
		Locale locale = Locale.getDefault();
		return locale.getLanguage();		
	}
	
	//---------------------------------------------------------------------------------------------
	public static String getTimeZoneOffsetString() 
	{
	    // The "Z" pattern yields the current offset, such as +0200, including any daylight saving
	    // in effect now, unlike getTimeZoneShift.
	    SimpleDateFormat format = new SimpleDateFormat("Z");
	    Calendar cal = Calendar.getInstance();
		return format.format(cal.getTime());
	}
	
	//---------------------------------------------------------------------------------------------	
	// Build values
	public static String getBuildBootloader()
	{
		// This and the getters below return android.os.Build fields unchanged.
		return Build.BOOTLOADER;
	}	

	//---------------------------------------------------------------------------------------------
	public static String getBuildBrand()
	{
		return Build.BRAND;
	}
	
	public static String getBuildCPUABI()
	{
		return Build.CPU_ABI;
	}

	public static String getBuildCPUABI2()
	{
		return Build.CPU_ABI2;
	}

	public static String getBuildDevice()
	{
		return Build.DEVICE;
	}

	public static String getBuildDisplay()
	{
		return Build.DISPLAY;
	}

	public static String getBuildFingerprint()
	{
		return Build.FINGERPRINT;
	}

	public static String getBuildHardware()
	{
		return Build.HARDWARE;
	}

	public static String getBuildHost()
	{
		return Build.HOST;
	}

	public static String getBuildId()
	{
		return Build.ID;
	}

	public static String getBuildManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public static String getBuildModel()
	{
		return Build.MODEL;
	}

	public static String getBuildProduct()
	{
		return Build.PRODUCT;
	}

	public static String getBuildTags()
	{
		return Build.TAGS;
	}

	public static long getBuildTime()
	{
		return Build.TIME;
	}

	public static String getBuildType()
	{
		return Build.TYPE;
	}
	
	public static String getBuildUser()
	{
		return Build.USER;
	}
	
	public static String getBuildVersionCodename()
	{
		return Build.VERSION.CODENAME;
	}
	
	public static String getBuildVersionIncremental()
	{
		return Build.VERSION.INCREMENTAL;
	}

	public static String getBuildVersionRelease()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static int getBuildVersionSDK()
	{
		return Build.VERSION.SDK_INT;
	}
	
	//---------------------------------------------------------------------------------------------
    public static String getLocaleName()
    {
    	// Returns the country code, the same value as getLocaleCountryCode, not a display name.
    	return Locale.getDefault().getCountry();
    }

    public static String getLanguageName()
    {
    	// The language name is written in the default locale's own language.
    	return Locale.getDefault().getDisplayLanguage();
    }

    public static int getDayOfWeek(long nTimeInMillis)
    {
    	Calendar calendar = Calendar.getInstance(); 
    	calendar.setTimeInMillis(nTimeInMillis);
    	// Calendar numbers days from SUNDAY = 1, so subtracting one maps Sunday to 0 and Saturday
    	// to 6, taken in the default time zone.
    	return calendar.get(Calendar.DAY_OF_WEEK)-1;
    }

    public static int availableProcessors()
    {
    	int nAvailableProcessors = 1;
    	try
    	{
    		// The count stays at one if the query throws.
    		nAvailableProcessors = Runtime.getRuntime().availableProcessors();
    	}
    	catch (Exception e) { }
		return nAvailableProcessors;    		
    }
}
