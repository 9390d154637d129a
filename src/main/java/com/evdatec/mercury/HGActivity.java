/*
 * Base full-screen activity that hosts the GL view and an overlay RelativeLayout, and forwards
 * lifecycle, touch, key and activity-result events to static Mercury calls. onCreate builds the
 * views with the GL view hidden and calls the subclass hooks loadNativeModules and
 * onCreateAppSpecific. It then starts a separate thread running init, which gathers version,
 * device, screen and path data, starts Mercury and finally makes the GL view visible. onStart
 * waits on that thread, so Mercury's foreground and resume calls come after init has run.
 * onDestroy and an early back press end the whole process through shutdownApplication.
 */
package com.evdatec.mercury;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HGActivity extends Activity {

	public RelativeLayout getControlLayout() {
		return m_controlLayout;
	}

	public GLSurfaceView getGLView() {
		return m_glView;
	}

	/**
	 * Runs on the thread started in onCreate, not on the UI thread. Each lookup falls back to a
	 * default on failure, so Mercury.startup gets non-null version strings and a non-null external
	 * root.
	 */
	public void init() {

		String packageName = null;
		PackageInfo pinfo = null;
		String versionName = null;
		String versionBuildID = null;
		boolean extractAPK = false;

		//
		// get version and build ID
		//
		try {
			// Any exception in this block, such as absent meta-data, is swallowed. Values read
			// before it are kept, the rest stay null and become undefined below, and extractAPK
			// stays false.
			packageName = this.getPackageName();
			pinfo = getPackageManager().getPackageInfo(packageName, 0);
			ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			versionName = pinfo.versionName;
			versionBuildID = ai.metaData.get("evdatec.versionBuildId").toString();

			Log.i("Mercury", "Launching " + packageName + ", version " + versionName + ", build " + versionBuildID + "...");
			extractAPK = ai.metaData.getBoolean("evdatec.mercury.extractFullAPK", false);
		} catch (Exception e) {
		}

		if (versionName == null) {
			versionName = "undefined";
		}
		if (versionBuildID == null) {
			versionBuildID = "undefined";
		}

		//
		// get the mac address, falling back to the stored one
		//
		String macAddress = null;
		String macAddressNoColon = null;
		boolean gotNewMac = false;
		// On success the colon-free form is saved with its original case, while macAddress is the
		// lowercased copy. Example: 0A:1B:2C:3D:4E:5F gives macAddressNoColon 0A1B2C3D4E5F and
		// macAddress 0a1b2c3d4e5f. Any exception, such as a null address failing at replace, falls
		// back to the saved value, or to an empty string if none was saved.
		try {
			WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			android.net.wifi.WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
			macAddressNoColon = macAddress.replace(":", "");
			macAddress = macAddressNoColon.toLowerCase();
			gotNewMac = true;
		} catch (Exception e) {
			macAddressNoColon = HGSharedPreferences.getString(this, "com.evdatec.macaddress", "");
			macAddress = macAddressNoColon.toLowerCase();
		}
		if(gotNewMac) {
			HGSharedPreferences.putString(this, "com.evdatec.macaddress", macAddressNoColon);
		}

		//
		// get the device id
		//
		String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		//
		// get the screen dimensions
		//
		int displayWidth;
		int displayHeight;
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13 on; older releases use the separate width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
			displayHeight = size.y;
		} else {
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
		}

		//
		// startup Mercury
		//
		File fsFileDirectory = this.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, and then the marker
		// string UNSUPPORTED is passed in place of a path.
		String fsRoot = null;
		if (fsFileDirectory != null) {
			fsRoot = fsFileDirectory.getAbsolutePath();
		}
		if (fsRoot == null) {
			fsRoot = "UNSUPPORTED";
		}
		Keychain.startUp(this);
		// ETUtils.getProperty returns null for every name until this call has loaded the
		// properties.
		ETUtils.startup(this);

		// Arguments are positional: the assets path under the internal files dir, the files dir,
		// the cache dir, the APK path, the external root, the device id, both address forms, the
		// screen size and the extract flag.
		Mercury.startup(
				this,
				versionName,
				versionBuildID,
				getFilesDir().getAbsolutePath() + "/assets",
				this.getFilesDir().getAbsolutePath(),
				this.getCacheDir().getAbsolutePath(),
				getApplicationInfo().sourceDir,
				fsRoot,
				androidDeviceId,
				macAddress,
				macAddressNoColon,
				displayWidth,
				displayHeight,
				extractAPK);

		//
		// Setup Advertising ID callbacks
		//
		if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(Mercury.getPrimaryActivity())) {
			// The callback runs on this executor, off the UI thread, and shuts it down. On failure
			// or a null id, no advertiser info is set.
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			ListenableFuture<AdvertisingIdInfo> adIdInfoFuture =
					AdvertisingIdClient.getAdvertisingIdInfo(Mercury.getPrimaryActivity());

			Futures.addCallback(adIdInfoFuture, new FutureCallback<AdvertisingIdInfo>() {
				@Override
				public void onSuccess(AdvertisingIdInfo adIdInfo) {
					executor.shutdown();
					String id = adIdInfo.getId();
					boolean isLAT = adIdInfo.isLimitAdTrackingEnabled();
					if(id != null) {
						// The second argument is the inverse of the limit-ad-tracking setting.
						Mercury.setAdvertiserInfo(id, !isLAT);
						Log.d("Mercury", "AdvertiserID is " + id);
					}
				}

				@Override
				public void onFailure(Throwable t) {
					executor.shutdown();
				}
			}, executor);

		}

		// Renderer setup is the last init step; the GL view is made visible only after it, by the
		// runnable posted from the init thread.
		m_glView.setupRenderer();

	}

	public void initWindow() {
		Mercury.initWindow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Mercury", "HGActivity.onCreate()");
		super.onCreate(savedInstanceState);

		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//
		// Let Mercury know what our primary activity is
		//
		Mercury.setPrimaryActivity(this);

		//
		// load native modules
		//
		Log.d("Mercury", "Starting to load native modules");
		// Subclass hook, called before any view exists and before init runs.
		loadNativeModules();

		//
		// setup GL view.  Don't allow it to be visible until startup and resource analysis completes.
		//
		m_glView = new HGGLESSurfaceView(getApplication());
		m_glView.setVisibility(View.GONE);
		setContentView(m_glView);

		//
		// relative layout
		//
		m_controlLayout = new RelativeLayout(getApplicationContext());
		m_controlLayout.setGravity(Gravity.TOP | Gravity.LEFT);

		//
		// layout starts out with no padding
		//
		m_controlLayout.setPadding(kLayoutPadding, kLayoutPadding, kLayoutPadding, kLayoutPadding);
		// The overlay fills the window and is added on top of the GL view that was just set as
		// content.
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		parms.addRule(RelativeLayout.ALIGN_TOP); // to make sure drops to the top
		parms.addRule(RelativeLayout.ALIGN_LEFT); // to make sure drops to the left

		addContentView(m_controlLayout, parms);

		// Subclass hook, run on the UI thread after both views exist but before the init thread
		// starts.
		onCreateAppSpecific();

		//
		// execute start up, and app specific init
		//
		m_initThread = new Thread() {
			@Override
			public void run() {
				//
				// do init in thread
				//
				init();

				//
				// Show the view on the GUI thread.
				//
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_glView.setVisibility(View.VISIBLE);
					}
				});
			}
		};
		// The reference is kept so that onStart can wait for this thread.
		m_initThread.start();

	}

	@Override
	public void onStart() {

		// if still initialing, wait for it to complete
		if (m_initThread != null) {
			try {
				// Blocks the UI thread until init has finished. An interruption is ignored and the
				// wait is not retried.
				m_initThread.join();
			} catch (InterruptedException e) {
			}
			// Cleared so that later onStart calls skip the wait.
			m_initThread = null;
		}

		Log.i("Mercury", "HGActivity.onStart()");
		super.onStart();
		Mercury.appEnteringForeground();
	}

	@Override
	public void onResume() {
		Log.i("Mercury", "HGActivity.onResume()");
		super.onResume();

		// GLSurfaceView needs its onResume and onPause calls to follow the activity's own resume
		// and pause.
		m_glView.onResume();
		Mercury.appResumed();
		m_backgrounded = false;
	}

	@Override
	public void onPause() {
		Log.i("Mercury", "HGActivity.onPause()");
		super.onPause();

		m_glView.onPause();
		Mercury.appSuspended();
		// isBackgrounded reports true from pause onward, not only after onStop.
		m_backgrounded = true;
	}

	@Override
	public void onStop() {
		Log.i("Mercury", "HGActivity.onStop()");
		super.onStop();

		Mercury.appEnteredBackground();
	}

	@Override
	public void onDestroy() {
		Log.i("Mercury", "HGActivity.onDestroy()");
		super.onDestroy();
		// shutdownApplication ends the process, so destroying this activity for any reason
		// terminates the app.
		shutdownApplication();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {

		if (super.onTouchEvent(me)) {
			return true;
		}

		// ACTION_MASK strips the pointer index that multi-touch actions carry in their second
		// byte.
		int action = me.getAction() & MotionEvent.ACTION_MASK;

		//
		// special case for move
		//
		if (action == MotionEvent.ACTION_MOVE) {
			// A move event holds current positions for every pointer, so each one is forwarded
			// with its own id.
			int index = 0;
			int count = me.getPointerCount();
			for (index = 0; index < count; index++) {
				Mercury.processTouchEvent(action, me.getX(index), me.getY(index), me.getPointerId(index));
			}
			return true;
		}

		//
		// get index based on action
		//
		int index = (me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		//
		// Down
		//
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// Secondary pointers are reported as plain down and up with their own id. Example:
			// getAction() 0x0105 gives action 5, ACTION_POINTER_DOWN, and index 1, so pointer 1's
			// coordinates go out as ACTION_DOWN.
			action = MotionEvent.ACTION_DOWN;
		}

		//
		// Up
		//
		else if (action == MotionEvent.ACTION_POINTER_UP) {
			action = MotionEvent.ACTION_UP;
		}

		// Other actions, such as plain down, up or cancel, have index bits of zero and pass
		// through with pointer 0's data.
		Mercury.processTouchEvent(action, me.getX(index), me.getY(index), me.getPointerId(index));
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:

			if (m_finishedInit) {
				// only process menu once startup and resource analysis is complete.
				Mercury.systemRequestedOpenMenu();
			}
			// The menu key is consumed even before init is marked finished, so the base class
			// never sees it.
			return true;

		default:

			return super.onKeyUp(keyCode, keyEvent);
		}
	}

	@Override
	public void onBackPressed() {
		Log.i("Mercury", "HGActivity.onBackPressed()");
		// super is not called, so the default finish does not happen here. Before init is marked
		// finished, the process is ended directly.
		if (m_finishedInit) {
			Mercury.systemRequestedAppExit();
		} else {
			shutdownApplication();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			// Any exception thrown by the base handler is swallowed.
			super.onConfigurationChanged(newConfig);
		}
		catch(Exception e)
		{			
		}
	}

	/**
	 * Only one handler is kept: a new one replaces the old, and null stops forwarding.
	 */
	public void setActivityResultHandler(ActivityResultHandler handler) {
		m_activityResultHandler = handler;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(m_activityResultHandler != null) {
			m_activityResultHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	void shutdownApplication() {

		// Mercury is shut down before the activity finishes, and System.exit then ends the
		// process, so nothing after this call runs.
		Mercury.shutdown();
		finish();
		System.runFinalizersOnExit(true);
		System.exit(0);

	}

	/**
	 * Produces two lowercase hex digits per byte. Masking with 0x0F after the shift undoes sign
	 * extension, so a negative byte still maps to an index from 0 to 15. Example: {0x1A,
	 * (byte)0xF0} gives 1af0. A null array throws.
	 */
	public static String byteArrayToHexString(byte[] b) {
		int len = b.length;
		StringBuilder out = new StringBuilder();

		for (int index = 0; index < len; index++) {
			byte value = b[index];
			out.append(hexMap.charAt((value >> 4) & 0x0F));
			out.append(hexMap.charAt(value & 0x0F));
		}
		return out.toString();
	}

	public boolean isBackgrounded() {
		return m_backgrounded;
	}

	/**
	 * The base version supplies no list.
	 */
	public String[] getAPKForceExtractList() {
		return null;
	}

	protected abstract void loadNativeModules();

	protected HGGLESSurfaceView m_glView;
	private static String hexMap = "0123456789abcdef";
	/**
	 * Static, so it is shared by every instance of this activity; here only the menu key and
	 * back-press handling read it.
	 */
	protected static boolean m_finishedInit = false;
	protected boolean m_backgrounded = false;
	protected RelativeLayout m_controlLayout;
	ActivityResultHandler m_activityResultHandler = null;
	private Thread m_initThread = null;
	/**
	 * Padding applied to all four sides of the overlay in onCreate.
	 */
	private final int kLayoutPadding = 0;
	
	/**
	 * Empty by default; called on the UI thread from onCreate before init starts.
	 */
	public void onCreateAppSpecific() {
		
	}
}
