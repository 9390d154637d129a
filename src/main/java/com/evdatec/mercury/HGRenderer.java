/*
 * Drives the native render loop from a GLSurfaceView. Surface creation starts native GLES 2.0
 * setup, and surface changes report both the surface size and the physical display size. Each
 * frame waits out the rest of Mercury's frame budget before calling the native update. The budget
 * is read on every frame, so a change through Mercury.setMillisPerFrame applies from the next
 * frame.
 */
package com.evdatec.mercury;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HGRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Start of the current frame's work; it is set at construction, so the first frame measures
	 * from when the renderer was created.
	 */
	private long m_startTime = System.currentTimeMillis();
    private long m_endTime = 0;
    private Context m_context = null;

    public HGRenderer(Context context)
    {
    	m_context = context;
	}

    // Sleep off whatever is left of the frame budget before the logic update
    @Override
    public void onDrawFrame(GL10 gl) 
    {
        m_endTime = System.currentTimeMillis();
        long elapsed = m_endTime - m_startTime;
        long millisPerFrame = Mercury.getMillisPerFrame();

        // Example: with a 16 ms budget and 10 ms elapsed, the thread sleeps 6 ms; at 20 ms elapsed
        // there is no sleep and the frame just runs late.
        if (elapsed < millisPerFrame)
        {
            try 
            {
                Thread.sleep(millisPerFrame - elapsed);
            } 
            catch (Exception e) 
            {
                Log.e("Mercury", "Failed to thread sleep in onDrawFrame: ", e);
            }
        }
        
        // Reset after the sleep, so the next measurement covers only update and drawing work and
        // not the wait itself.
        m_startTime = System.currentTimeMillis();
        Mercury.update();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
    	Point pt = new Point();
    	int nDisplayWidth;
    	int nDisplayHeight;
        // When the real size can't be found, the surface size also serves as the display size, so
        // the native side always gets four values.
        if (determineRealDisplaySize(pt))
        {
        	nDisplayWidth = pt.x;
        	nDisplayHeight = pt.y;
        }
        else
        {
        	nDisplayWidth = width;
        	nDisplayHeight = height;
        }
        Mercury.setDisplaySize(width, height, nDisplayWidth, nDisplayHeight);
    }

    /**
     * Fills point with the full display resolution and returns true. Below KitKat, or when any
     * step throws (for example a null context leaving no window manager), it returns false and
     * leaves point untouched.
     */
    public boolean determineRealDisplaySize(Point point) 
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        	return false;
        
    	try
        {
        	// Figure out the real resolution
	    	WindowManager windowManager = (WindowManager)(m_context != null ? m_context.getSystemService(Context.WINDOW_SERVICE) : null);
	    	Display display = windowManager.getDefaultDisplay();
	    	int realWidth = 0;
	    	int realHeight = 0;
	        // getRealMetrics reports the whole display rather than only the area available to the
	        // app.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
	        {
	            DisplayMetrics realMetrics = new DisplayMetrics();
	            display.getRealMetrics(realMetrics);
	            realWidth = realMetrics.widthPixels;
	            realHeight = realMetrics.heightPixels;
	        } 
	        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	        {
	            // Prior to API 17, use a reflection based fallback
	            try
	            {
	            	// If either raw-size method is missing or its call fails, the plain display
	            	// size is used instead.
	            	Method mGetRawH = Display.class.getMethod("getRawHeight");
		            Method mGetRawW = Display.class.getMethod("getRawWidth");
		            realWidth = (Integer) mGetRawW.invoke(display);
		            realHeight = (Integer) mGetRawH.invoke(display);	  
	            }
	            catch (Exception e)
	            {
	            	realWidth = display.getWidth();
	        	    realHeight = display.getHeight();
	            }
	        }
	        else
	        {
	        	// Older versions just use the plain display size
	        	realWidth = display.getWidth();
	    	    realHeight = display.getHeight();
	        }
            
            point.x = realWidth;
            point.y = realHeight;
	        
	        return true;
        }
        catch (Exception e) 
        {
            return false;
        }
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		// Runs on the GL thread each time the surface is created, so native GL setup repeats
		// whenever the GL context is recreated.
		Mercury.initGLES20();
	}
}
