/*
 * Holds engine-wide state, the primary activity and the frame budget, and declares the native
 * entry points for lifecycle, display, input, GL setup and the per-frame update. Other classes
 * read the primary activity here to launch intents, reach preferences or post work onto the GL
 * thread.
 */
package com.evdatec.mercury;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class Mercury
{
    private static HGActivity s_primaryActivity;
    
	public static void setPrimaryActivity( HGActivity act )
	{
		s_primaryActivity = act;
	}

	public static HGActivity getPrimaryActivity()
	{
		return s_primaryActivity;
	}
	
	/**
	 * Runs the runnable on the GL view's render thread. If no activity or view exists yet, it is
	 * dropped and never runs, so an HGJavaHTTPConnection result queued at that point is never
	 * delivered.
	 */
	public static void queueRunnableOnGLThread( Runnable runnable )
	{
    	if (s_primaryActivity == null)
    	    return;

		GLSurfaceView view = s_primaryActivity.getGLView();
		if (view == null)
			return;
		
		view.queueEvent( runnable );
	}
	
	//----------------------------------------------------------------------------------------------
    private static long s_millisPerFrame = 16; // Default is 60fps

    /**
     * The default of 16 ms targets about 62 frames per second (1000 / 16 = 62.5); a value of 33
     * gives about 30.
     */
    public static void setMillisPerFrame( final long millisPerFrame )
	{
    	s_millisPerFrame = millisPerFrame;
	}

    // This value is checked each frame, so you can influence it by calling setMillisPerFrame();
    public static long getMillisPerFrame()
	{
		return s_millisPerFrame;
	}
	
	//----------------------------------------------------------------------------------------------	
	public static native void startup(Activity activity, String versionName, String versionBuildId, String assetsPath, String filesPath, String cachePath, String apkPath, String externalFilesPath, String deviceId, String macAddress, String macAddressNoColon, int displayWidth, int displayHeight, boolean extractFullAPK);
	public static native void shutdown();

	public static native void appResumed();
	public static native void appEnteredBackground();
	public static native void appEnteringForeground();
	public static native void appSuspended();
	
	public static native void systemRequestedAppExit();
	public static native void systemRequestedOpenMenu();

	/**
	 * Surface size comes first and full display size second, in the order HGRenderer passes them.
	 */
	public static native void setDisplaySize(int nSurfaceWidthPixels, int nSurfaceHeightPixels, int nDisplayWidthPixels, int nDisplayHeightPixels);
	public static native void setAdvertiserInfo(String advertiserId, boolean isTrackingEnabled);
	
	public static native void processTouchEvent(int action, float x, float y, int id);
	
	public static native void initWindow();
	public static native void initGLES20();

	public static native void update();
}
