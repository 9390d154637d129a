/*
 * GLSurfaceView requesting an OpenGL ES 2 context, rendering an HGRenderer continuously once
 * setupRenderer is called, and switching to on-demand rendering while paused.
 */
package com.evdatec.mercury;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;

public class HGGLESSurfaceView extends GLSurfaceView {

	private HGRenderer m_renderer = null;
	private Context m_context = null;

	public HGGLESSurfaceView(Context context) {
		super(context);
		m_context = context;
		setEGLContextClientVersion(2);
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD_MR1){
			// RGBA at 8 bits each, a 16-bit depth buffer, no stencil.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		}
	}
	
	public void setupRenderer() {
		m_renderer = new HGRenderer(m_context);
		setRenderer(m_renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
	
	public void updateSystemUiVisibility() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		// Sticky immersive fullscreen: layout extends under the hidden status and navigation bars,
		// which reappear briefly on swipe.
		setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
				 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
				 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
				 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
				 View.SYSTEM_UI_FLAG_FULLSCREEN | 
				 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
	
	@Override
	public void onPause() {
		// Skips the mode change until setupRenderer has set a renderer.
		if (m_renderer != null) {
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}
	
	@Override
	public void onResume() {
		if (m_renderer != null) {
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}	
	}
	
}
