/*
 * Runs the game's single Android activity: it loads the FMOD and game native libraries, overlays a
 * logo launch screen until hideSplash removes it, sets up in-app billing for the store chosen at
 * build time, and connects to Google Play games services. Static methods reach the live activity
 * through Mercury.getPrimaryActivity, so they can be called without holding an instance. Local
 * notifications are scheduled as AlarmManager broadcasts to LocalNotificationReceiver and
 * remembered in a static map so they can all be cancelled, which happens on every resume. Push
 * registration goes through GCM or ADM, depending on the build setting and the user's
 * notifications preference. A single flag, saved across recreation, keeps a Google connection
 * error from being resolved twice at once.
 */
package com.evdatec.sminc;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.evdatec.mercury.HGActivity;
import com.evdatec.mercury.HGGLESSurfaceView;
import com.evdatec.mercury.HGSharedPreferences;
import com.evdatec.mercury.HGSystemUtil;
import com.evdatec.mercury.Mercury;
import com.evdatec.sminc.build.BuildInfo;
import com.evdatec.sminc.iap.amazonappstore.AmazonIapManager;
import com.evdatec.sminc.iap.googleplay.IabHelper;
import com.evdatec.sminc.iap.googleplay.IabResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.fmod.FMOD;

/**
 * Acts as its own listener for Google API connection callbacks and failures, and as the dismiss
 * listener for the Play services error dialog shown by showErrorDialog.
 */
public class SpaceMinerIncActivity extends HGActivity implements DialogInterface.OnDismissListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /** The tag used when creating log messages. */
    static private final String TAG = "SMINC";

    /**
     * Controls whether or not we use the Android Market app store for IAP. The opposite choice
     * being to use the Amazon Marketplace app store.
     */
    static public AppStore APP_STORE = BuildInfo.kAppStore;

    /** The push notifications service that this application supports. */
    static public PushNotificationService PUSH_NOTIFICATION_SERVICE = BuildInfo.kPushNotificationService;

    /** The game services platform that this application supports. */
    static public GameServicesPlatform GAME_SERVICES = GameServicesPlatform.GooglePlay;

    /* Pull some properties out of our app.properties file. */
    static private Properties m_appProperties = null;

    /** The launch screen shown until the game has finished starting up. */
    static private LinearLayout m_splashView;

    /** Helper for Google Play in-app billing. */
    static private IabHelper m_iabHelper = null;

    @Override
    protected void loadNativeModules()
    {
        // Tries the fmod and fmodstudio pair first. An Error from either library, even after fmod
        // itself loaded, switches to the L-suffixed pair. If both pairs fail, an
        // UnsatisfiedLinkError with no message is thrown and sminc is never attempted, so the game
        // library is only loaded once an FMOD pair is in place.
        Log.d(TAG, "Attempting to load FMOD libraries...");
        boolean loaded = true;
        try
        {
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
        }
        catch(Error e)
        {
            // Fall back to the alternate FMOD libraries.
            try
            {
                System.loadLibrary("fmodL");
                System.loadLibrary("fmodstudioL");
            }
            catch(Error e2)
            {
                loaded = false;
            }
        }

        if(!loaded)
        {
            Log.d(TAG, "FMOD libraries failed to load.");
            throw new UnsatisfiedLinkError();
        }

        Log.d(TAG, "FMOD libraries loaded successfully.");
        Log.d(TAG, "Attempting to load sminc library...");
        // Not guarded: a failure here reaches the caller as the loader's own Error.
        System.loadLibrary("sminc");
        Log.d(TAG, "sminc library loaded successfully.");
    }

    @Override
    public void init()
    {
        super.init();

        // A missing or unreadable app.properties only prints a stack trace, leaving an empty
        // Properties so lookups return null rather than failing.
        m_appProperties = new Properties();
        try(InputStream appProperties = getResources().getAssets().open("app.properties"))
        {
            m_appProperties.load(appProperties);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        // Properties are loaded before the native startup call, so getAppProperty already has them
        // when startup runs; system UI visibility is then applied to the GL view if one exists.
        initWindow();
        startup();

        HGGLESSurfaceView glView = (HGGLESSurfaceView)getGLView();
        if(glView != null)
        {
            glView.updateSystemUiVisibility();
        }
    }
    
    /* @return The string associated with the passed in key, or null if not found. */
    public String getAppProperty(String key)
    {
        if(m_appProperties != null)
        {
            return m_appProperties.getProperty(key);
        }

        return null;
    }

    /**
     * Static utility function to cancel any existing local push notifications.
     */
    static public void cancelAllLocalNotifications()
    {
    	// Clears shown notifications first, then cancels every alarm recorded in
    	// s_pendingLocalNotificationIntents, then one more alarm built with request code 0 and no
    	// extras. Alarm matching ignores extras, so that last cancel also catches an id-0 alarm
    	// missing from the map, for example after a process restart left the static map empty.
    	// Each step has its own try, so one failure does not skip the rest; the outer catch covers
    	// failure to reach the primary activity or its context.
    	try
    	{
			/* Cancel any existing stand alone notifications that have been issued. */
			final HGActivity primaryActivity = Mercury.getPrimaryActivity();        		
    		final Context context = primaryActivity.getApplicationContext();
    		NotificationManager notificationManager = null;
			try
			{
	    		notificationManager =
					 (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    		notificationManager.cancelAll();
			}
			catch(Exception e)
			{
	    		Log.d(TAG, "Exception thrown when trying to cancel existing notifications: " + e);
			}
            			
            final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Iterator<PendingIntent> it = s_pendingLocalNotificationIntents.values().iterator();
            while(it.hasNext())
            {
            	final PendingIntent pendingIntent = it.next();
            	try
            	{
            		Log.d(TAG, "Canceling pending local notification");
                	am.cancel(pendingIntent);            		
            	}
            	catch(Exception e)
            	{
            		Log.d(TAG, "Exception thrown when trying to cancel pending Intent for notification: "  + e);
            	}
            }
            
            try
            {
            	am.cancel(PendingIntent.getBroadcast(primaryActivity, 0, new Intent(primaryActivity, LocalNotificationReceiver.class), 0));
            }
            catch(Exception e)
            {
            	Log.d(TAG, "Exception thrown when trying to cancel pending Intent for notification: "  + e);
            }
            
            // Entries are dropped only here, after every cancel has been tried, including ones
            // that threw.
            s_pendingLocalNotificationIntents.clear();
    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "Exception thrown when trying to cancel notifications: " + e);
    	}
    }

    
    /**
     * Static utility function to schedule a local push notification.
     * 
     * @param id The local id for the notification.
     * @param tickerText The text to show in the status bar as the notification comes into being.
     * @param contentText The text to show as the content of the notification.
     * @param triggerInterval The number of milliseconds until this notification should be triggered.
     */
    static public void scheduleLocalNotification(final int id, final String tickerText, final String contentText, long triggerInterval)
    {
    	try
    	{    		
	        // Wall-clock trigger time: with now at 1,000,000 ms and triggerInterval 60,000, the
	        // alarm is set for 1,060,000 ms, and RTC_WAKEUP wakes the device to deliver it.
	        final long triggerTime = System.currentTimeMillis() + triggerInterval;
	        
	        Log.d(TAG, "Scheduling local notification " + id + " for time " + triggerTime);    		
	        final HGActivity primaryActivity = Mercury.getPrimaryActivity();        		
	        final Context context = primaryActivity.getApplicationContext();
	        final Intent intent = new Intent(primaryActivity, LocalNotificationReceiver.class);
	        intent.putExtra("contentText", contentText);
	        
	        // The title is always the app name resource, read through the application context.
	        intent.putExtra("titleText", context.getString(R.string.app_name));

	        intent.putExtra("tickerText", tickerText);
	        intent.putExtra("notificationId", id);
	        // The id is the request code, so each id gets its own alarm. FLAG_UPDATE_CURRENT gives
	        // an existing PendingIntent for the same id the new extras, and the alarm time is
	        // replaced.
	        final PendingIntent pendingIntent = 
	        	PendingIntent.getBroadcast(primaryActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        
	        // SDK holds the API level as a string. From API 23 on, setAndAllowWhileIdle lets the
	        // alarm fire while the device idles in Doze; older versions use plain set.
	        if(Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.M)
	        {
	        	am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
	        }
	        else
	        {
	        	am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
	        }
	        
	        // Keyed by id, so scheduling the same id again replaces the entry, matching the single
	        // alarm per id that AlarmManager keeps.
	        s_pendingLocalNotificationIntents.put(id, pendingIntent);
    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "Exception thrown when trying to schedule notifications with AlarmManager " + e);
    	}
    }

    /** Used to store a list of pending local notifications. */
    static private HashMap<Integer, PendingIntent> s_pendingLocalNotificationIntents
                                                       = new HashMap<Integer, PendingIntent>();

    /**
     * Gets a list of all additional files to copy out of the assets and onto the
     * sdcard as raw files.
     */
    @Override
    public String[] getAPKForceExtractList()
    {
        // The paths are locations inside the APK, hence the assets/ prefix.
        return new String[] { "assets/app.properties", "assets/Default.png" };
    }
    
    /**
     * Callable from any thread: the work is posted to the UI thread, where views must be changed.
     * m_finishedInit is set only after the launch screen is hidden.
     */
    static public void hideSplash()
    {    	    	   	
    	Log.d(TAG, "Hiding launch screen...");
    	Mercury.getPrimaryActivity().runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	m_splashView.setVisibility(android.view.View.GONE);
            	
            	HGActivity.m_finishedInit = true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // FMOD is set up before anything else and is the first thing closed in onDestroy.
        FMOD.init(this);
        IronSourceWrapper.onCreate(this);
        AdjustWrapper.onCreate(this);

        // Build the launch screen: the logo centered on a black background.
        m_splashView = new LinearLayout(getApplication());
        m_splashView.setWeightSum(1.0f);
        m_splashView.setOrientation(LinearLayout.VERTICAL);
        m_splashView.setBackgroundColor(Color.BLACK);
        m_splashView.setGravity(Gravity.CENTER_VERTICAL);
        m_splashView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The logo height is 30% of the display height: on a 1920-pixel-tall screen, (int)(1920 *
        // 0.3) gives 576 pixels. The width wraps, and FIT_CENTER with adjusted bounds keeps the
        // image's aspect ratio inside that height.
        int logoHeight = (int)(metrics.heightPixels * 0.3f);

        ImageView logoView = new ImageView(getApplication());
        logoView.setImageResource(R.drawable.evdatec_logo);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setAdjustViewBounds(true);
        logoView.setMaxHeight(logoHeight);
        m_splashView.addView(logoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, logoHeight, 0.3f));

        // Added over the existing content at full size and brought to the front, so it covers the
        // game until hideSplash sets it to GONE.
        addContentView(m_splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_splashView.bringToFront();

        if(APP_STORE == AppStore.GooglePlay)
        {
            Log.d(TAG, "Configuring IAP for Google Play...");
            // Billing setup runs asynchronously. A failed setup is only logged and m_iabHelper
            // stays non-null, so onActivityResult still passes results to it.
            m_iabHelper = new IabHelper(this, this, null);
            m_iabHelper.enableDebugLogging(true);
            m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    if(!result.isSuccess())
                    {
                        Log.d(TAG, "IabHelper setup failure. " + result);
                        return;
                    }
                    Log.d(TAG, "IabHelper setup successful.");
                }
            });
        }
        else if(APP_STORE == AppStore.AmazonMarketplace)
        {
            Log.d(TAG, "Configuring IAP for Amazon...");
            // Amazon billing is started here, then paused and resumed alongside the activity in
            // onPause and onResume.
            AmazonIapManager.startup(this);
        }

        // Restores whether a connection error was being resolved when the activity was recreated,
        // so onStart does not reconnect in the middle of that resolution.
        m_handlingGoogleApiError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        if(GAME_SERVICES == GameServicesPlatform.GooglePlay)
        {
            Log.d("mercury", "--> Starting connection to Google");
            // Built here but not connected: onStart connects and onStop disconnects, so the
            // connection follows the visible lifetime of the activity. The Games connecting popup
            // is turned off.
            m_googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API, Games.GamesOptions.builder().setShowConnectingPopup(false).build())
                .addScope(Games.SCOPE_GAMES)
                .build();
        }
    }

    @Override
    public void onDestroy()
    {
        // Billing is disposed and the static helper cleared before the superclass tears down.
        FMOD.close();

        if(APP_STORE == AppStore.GooglePlay)
        {
            if(m_iabHelper != null)
            {
                m_iabHelper.dispose();
            }
            m_iabHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Register or unregister for push notifications according to the user's setting.
        if(HGSharedPreferences.getInt(this, "notifications", 1) != 0)
        {
            // The notifications setting defaults to 1 when it was never stored, so push is on by
            // default. GCM builds use GCM; otherwise ADM is used only if supportsADM finds the ADM
            // class, so an Unknown service does nothing. The boolean results are not used.
            if(PUSH_NOTIFICATION_SERVICE == PushNotificationService.GoogleCloudMessaging)
            {
                registerGCM();
            }
            else if(supportsADM())
            {
                registerADM();
            }
        }
        else if(PUSH_NOTIFICATION_SERVICE == PushNotificationService.GoogleCloudMessaging)
        {
            unregisterGCM();
        }
        else if(supportsADM())
        {
            unregisterADM();
        }

        // Skipped while an error resolution or error dialog is pending. Those paths clear the
        // flag, and only a successful resolution reconnects right away.
        if(GAME_SERVICES == GameServicesPlatform.GooglePlay && !m_handlingGoogleApiError)
        {
            m_googleApiClient.connect();
        }
    }

    @Override
    public void onStop()
    {
        // Only a connected client is disconnected; one that is still connecting is left as is.
        if(GAME_SERVICES == GameServicesPlatform.GooglePlay && m_googleApiClient.isConnected())
        {
            m_googleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();

        if(APP_STORE == AppStore.AmazonMarketplace)
        {
            // The result of getInstance is discarded; the pause and resume hooks are static.
            AmazonIapManager.getInstance();
            AmazonIapManager.onResume();
        }

        IronSourceWrapper.onResume(this);
        AdjustWrapper.onResume(this);
        // Every resume clears shown notifications and cancels pending local alarms, so no earlier
        // reminder outlasts the user's return to the app.
        cancelAllLocalNotifications();
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause");

        if(APP_STORE == AppStore.AmazonMarketplace)
        {
            AmazonIapManager.getInstance();
            AmazonIapManager.onPause();
        }

        IronSourceWrapper.onPause(this);
        AdjustWrapper.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    static public boolean supportsGCM()
    {
        // Depends only on the build setting, unlike supportsADM, which also checks for the ADM
        // class at run time.
        return PUSH_NOTIFICATION_SERVICE == PushNotificationService.GoogleCloudMessaging;
    }

    /**
     * Triggers creation of a Google Cloud Messaging Id for the app on the device. This procedure is
     * asynchronous.
     */
    static public boolean registerGCM()
    {
        // Returns true when registration was started, and also when GCM is not this build's
        // service, since there is nothing to do. Returns false when the device already holds a
        // non-empty id, or when checkDevice, checkManifest or registration throws. The id arrives
        // later, asynchronously.
        if(PUSH_NOTIFICATION_SERVICE == PushNotificationService.GoogleCloudMessaging)
        {
            try
            {
                final HGActivity primaryActivity = Mercury.getPrimaryActivity();
                GCMRegistrar.checkDevice(primaryActivity);
                GCMRegistrar.checkManifest(primaryActivity);
                final String registrationId = GCMRegistrar.getRegistrationId(primaryActivity);
                // An empty id counts as unregistered even if isRegistered says otherwise, which
                // forces a fresh registration.
                if(!GCMRegistrar.isRegistered(primaryActivity) || registrationId.equals(""))
                {
                    GCMRegistrar.register(primaryActivity, "YOUR_GCM_SENDER_ID");
                    return true;
                }
            }
            catch(Exception e)
            {
                Log.d(TAG, "Exception registering for GCM: ", e);
            }
            return false;
        }
        return true;
    }

    static public boolean unregisterGCM()
    {
        // Returns true when unregistration was started or GCM is not in use; returns false when
        // the device is not registered or a check throws.
        if(PUSH_NOTIFICATION_SERVICE == PushNotificationService.GoogleCloudMessaging)
        {
            try
            {
                final HGActivity primaryActivity = Mercury.getPrimaryActivity();
                GCMRegistrar.checkDevice(primaryActivity);
                GCMRegistrar.checkManifest(primaryActivity);
                if(GCMRegistrar.isRegistered(primaryActivity))
                {
                    GCMRegistrar.unregister(primaryActivity);
                    return true;
                }
            }
            catch(Exception e)
            {
                Log.d(TAG, "Exception unregistering for GCM: ", e);
            }
            return false;
        }
        return true;
    }

    static public String getGCMRegistrationId()
    {
        String registrationId;
        try
        {
            // Any exception yields null instead of propagating; GCMRegistrar itself reports a
            // missing id as an empty string.
            registrationId = GCMRegistrar.getRegistrationId(Mercury.getPrimaryActivity());
        }
        catch(Exception e)
        {
            Log.d(TAG, "Exception getting GCM registration id: ", e);
            registrationId = null;
        }
        return registrationId;
    }
    
    /**
     * Created on the first registerADM call and reused; held as Object and cast at each use.
     * unregisterADM and getADMRegistrationId treat null as never registered in this process.
     */
    static private Object ADMInstance = null;

    static public boolean supportsADM()
    {
    	// Checks for the ADM class by reflection, so a build set for ADM still reports false when
    	// that class is absent, and onStart then neither registers nor unregisters.
    	boolean supported = (PUSH_NOTIFICATION_SERVICE == PushNotificationService.AmazonDeviceMessaging);
    	
    	if(supported)		
    	{
    		try 
    		{
    			Class.forName("com.amazon.device.messaging.ADM");
    		} 
    		catch (ClassNotFoundException e) 
    		{
    			supported = false;
    		}    		
    	} 
    	
    	return supported;
    }
    
    /**
     * Triggers creation of an Amazon Cloud Messaging Id for the app on the device. This procedure is
     * asynchronous.
     */
    static public boolean registerADM()
    {
        if(PUSH_NOTIFICATION_SERVICE == PushNotificationService.AmazonDeviceMessaging)
        {
            try
            {
                final HGActivity primaryActivity = Mercury.getPrimaryActivity();
                // Registration starts only when no id is held. Returns true when started or when
                // ADM is not this build's service; returns false when already registered or on an
                // exception.
                if(ADMInstance == null)
                {
                    ADMInstance = new ADM(primaryActivity);
                }
                if(((ADM)ADMInstance).getRegistrationId() == null)
                {
                    ((ADM)ADMInstance).startRegister();
                    return true;
                }
            }
            catch(Exception e)
            {
                Log.d(TAG, "Exception registering for ADM: ", e);
            }
            return false;
        }
        return true;
    }

    static public boolean unregisterADM()
    {
        if(PUSH_NOTIFICATION_SERVICE == PushNotificationService.AmazonDeviceMessaging)
        {
            try
            {
                if(ADMInstance == null)
                {
                    // No instance means registerADM never ran in this process, so there is nothing
                    // to unregister and the call reports success.
                    return true;
                }
                // Returns false when the instance holds no id or an exception occurs.
                if(((ADM)ADMInstance).getRegistrationId() != null)
                {
                    ((ADM)ADMInstance).startUnregister();
                    return true;
                }
            }
            catch(Exception e)
            {
                Log.d(TAG, "Exception unregistering for ADM: ", e);
            }
            return false;
        }
        return true;
    }

    static public String getADMRegistrationId()
    {
        if(ADMInstance == null)
        {
            return null;
        }

        String registrationId = null;
        try
        {
            // Null results from a missing instance, an instance holding no id, or an exception.
            registrationId = ((ADM)ADMInstance).getRegistrationId();
        }
        catch(Exception e)
        {
            Log.d(TAG, "Exception getting ADM registration id: ", e);
        }
        return registrationId;
    }

    /**
     * Returns the package name of the app as specified in Android Manifest.
     */
    static public String getAppPackageName()
    {
    	    	
        return Mercury.getPrimaryActivity().getPackageName();
    }
    
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	// System UI visibility is reapplied each time focus returns, as init also does after
    	// startup.
    	if(hasFocus)
        {
        	HGGLESSurfaceView glView = (HGGLESSurfaceView)getGLView();
            if(glView != null)
            {
            	glView.updateSystemUiVisibility();
            }
        }
    }
    
    /**
     * Handle app purchase Activity responses, Google Play Services Errors. All other results are handled by the 
     * super. 
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Routes results in order. The Google sign-in resolution code clears the pending-error
    	// flag and reconnects only on RESULT_OK while the client is idle. Otherwise, in a Google
    	// Play build, IabHelper sees the result first, and only results it does not handle reach
    	// the superclass. A cancelled resolution leaves the client unconnected until the next
    	// onStart.
    	if(GAME_SERVICES == GameServicesPlatform.GooglePlay && requestCode == REQUEST_RESOLVE_ERROR)
    	{
	        m_handlingGoogleApiError = false;
	        if(resultCode == RESULT_OK && !m_googleApiClient.isConnecting() && !m_googleApiClient.isConnected())
	        {
	        	m_googleApiClient.connect();
	        }
    	}
    	else if(APP_STORE != AppStore.GooglePlay || 
    			(APP_STORE == AppStore.GooglePlay && !m_iabHelper.handleActivityResult(requestCode, resultCode, data)))
    	{
            super.onActivityResult(requestCode, resultCode, data);    		
    	}
    }

    /* Some of my state variables. */
        
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Bundle key shared by onSaveInstanceState and onCreate for the pending-error flag.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    /**
     * Null unless GAME_SERVICES is GooglePlay; static helpers reach it through the primary
     * activity.
     */
    private GoogleApiClient m_googleApiClient = null;
    /**
     * True from the moment onConnectionFailed starts a resolution or shows an error dialog until
     * onActivityResult or onDismiss clears it; also saved and restored with instance state.
     */
    private boolean m_handlingGoogleApiError = false;

    /**
     * Unknown selects neither store, so onCreate sets up no billing.
     */
    public enum AppStore
    {
    	Unknown,
    	GooglePlay,
    	AmazonMarketplace
    }

    public enum GameServicesPlatform
    {
    	Unknown,
    	GooglePlay
    }

    /**
     * With Unknown, onStart neither registers nor unregisters push, because supportsADM also
     * returns false.
     */
    public enum PushNotificationService
    {
    	Unknown,
    	GoogleCloudMessaging,
    	AmazonDeviceMessaging
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from any thread. Back and
     * outside taps cannot cancel it; the yes button requests application exit and then closes the
     * dialog, and the no button only closes it.
     */
    static public void showQuitDialog(final String title, final String yes, final String no)
    {
        Mercury.getPrimaryActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final HGActivity primaryActivity = Mercury.getPrimaryActivity();
                final AlertDialog.Builder builder = new AlertDialog.Builder(primaryActivity);
                builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        HGSystemUtil.requestApplicationExit();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        dialog.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
     }

    public void onConnected(Bundle connectionHint)
    {
    	Log.d("Mercury", "onConnected() called. Sign in successful!");
    }
    
    /**
     * Reconnects at once, without waiting for the next onStart.
     */
    public void onConnectionSuspended(int cause)
    {
        Log.d("Mercury", "onConnectionSuspended() called. Trying to reconnect.");
        if(GAME_SERVICES == GameServicesPlatform.GooglePlay)
        {
        	m_googleApiClient.connect();
        }
    }

    /**
     * Ignores new failures while one is already being handled. A resolvable failure sets the flag
     * before launching the resolution, whose result returns through onActivityResult under
     * REQUEST_RESOLVE_ERROR; if the intent cannot be sent, it simply reconnects. Other failures
     * show the Play services error dialog, and the flag is cleared when that dialog is dismissed.
     */
    public void onConnectionFailed(ConnectionResult result)
    {
        Log.d("Mercury", "onConnectionFailed() called, result: " + result);
        if(GAME_SERVICES == GameServicesPlatform.GooglePlay)
        {
            if(m_handlingGoogleApiError) 
            {
                // Already busy
                return;
            }

            if(result.hasResolution()) 
            {
                try 
                {
                    m_handlingGoogleApiError = true;
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } 
                catch(IntentSender.SendIntentException e) 
                {
                    // There was an error with the resolution intent. Try again.
                    m_googleApiClient.connect();
                }
            } 
            else 
            {
                // Show dialog using GooglePlayServicesUtil.getErrorDialog()
                showErrorDialog(result.getErrorCode());
                m_handlingGoogleApiError = true;
            }
        }
    }
    
    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) 
    {
        // Uses REQUEST_RESOLVE_ERROR, so any activity the dialog launches reports back through the
        // same onActivityResult branch.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, REQUEST_RESOLVE_ERROR);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    public void onDismiss(DialogInterface dialog) 
    {
        Log.d("Mercury", "--== GOT DIALOG DISMISSED");
        // Clears the flag without reconnecting; the next onStart connects again.
        m_handlingGoogleApiError = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore it when the activity is recreated.
        outState.putBoolean(STATE_RESOLVING_ERROR, m_handlingGoogleApiError);
    }
    
    static public boolean getIsSignedInToGameServicesPlatform()
    {
    	// Reads the client from the primary activity, so the cast assumes that activity is this
    	// class. Returns true only for a connected Google client; any other platform, a null
    	// client or an exception gives false.
    	SpaceMinerIncActivity instance = (SpaceMinerIncActivity)Mercury.getPrimaryActivity();

    	// Get our flag from Google
    	if(GAME_SERVICES == GameServicesPlatform.GooglePlay)
    	{
    		try
    		{
	    		if(instance.m_googleApiClient == null || !instance.m_googleApiClient.isConnected())
	    		{
	    			return false;
	    		}
	    		else
	    		{
	    			return true;
	    		}
    		}
    		catch(Exception e)
    		{
    			Log.d("Mercury", "Error determining if signed into Google Play", e);
    		}
    	}
    	
    	return false;
    }
    
    static public void showAchievementsUI()
    {
    	// Does nothing unless signed in. The achievements screen is started with request code 0,
    	// so its result passes through the billing helper and then the superclass in
    	// onActivityResult.
    	if(!getIsSignedInToGameServicesPlatform())
    	{
    		return;
    	}
    	
    	SpaceMinerIncActivity instance = (SpaceMinerIncActivity)Mercury.getPrimaryActivity();
    	
    	try
    	{
	    	switch(GAME_SERVICES)
	    	{
	    	case GooglePlay:
	    		{
	        	    Intent intent = Games.Achievements.getAchievementsIntent(instance.m_googleApiClient);
	        	    instance.startActivityForResult(intent, 0);		
	    		}
	    		break;
	    	}
    	}
    	catch(Exception e)
    	{
    		Log.d("Mercury", "Exception while trying to show acheivents UI", e);
    	}
    }
    
    static public void updateAchievement(String id, float percentCompleted)
    {
    	if(!getIsSignedInToGameServicesPlatform())
    	{
    		return;
    	}
    	
    	SpaceMinerIncActivity instance = (SpaceMinerIncActivity)Mercury.getPrimaryActivity();
    	
    	try
    	{
	    	switch(GAME_SERVICES)
	    	{
	    	case GooglePlay:
	    		{
	    			// Here we take in a percent. Android only supports an int though, so lets use 100 for the conversion.
	    			int stepsComplete = percentCompleted >= 1.0f ? 10000 :  (int)(percentCompleted * 100);
	    			
	    	        Games.Achievements.setSteps(instance.m_googleApiClient, id, stepsComplete);
	    	        
	    	        // Last step should be to unlock it
	    	        if(percentCompleted >= 1.0f)
	    	        {
	    	        	Games.Achievements.unlock(instance.m_googleApiClient, id);
	    	        }
	    		}
	    		break;
	    	}
    	}
    	catch(Exception e)
    	{
    		Log.d("Mercury", "Exception while trying to update acheivent", e);
    	}
    }

    /**
     * Implemented in the sminc library that loadNativeModules loads; calling any of these before
     * that load throws UnsatisfiedLinkError.
     */
    static public native void handleADMRegistration();

    static public native void handleGCMRegistration();

    static public native void initBreakpad(String path);

    /**
     * Called from init after app.properties is loaded and the window is set up.
     */
    static public native void startup();
}
