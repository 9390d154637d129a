/*
 * Returns the device's preferred audio output buffer size in frames from AudioManager. It falls
 * back to 0 below API 17, when the property is missing, or on any exception.
 */
package com.evdatec.sminc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.evdatec.mercury.Mercury;

public class SoundUtils {
	private static final String TAG = "SoundUtils";

	public static int getBufferSize() {
		int nativeOutputBufferSize = 0;
		
		try {
		
			// Starting with Android 4.2 (API 17), getProperty can report the optimal output buffer size.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				AudioManager myAudioMgr = (AudioManager) Mercury.getPrimaryActivity().getSystemService(Context.AUDIO_SERVICE);        
			
				String bufferSizeStr = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);          

				if (bufferSizeStr != null) {
					Log.d(TAG, "PROPERTY_OUTPUT_FRAMES_PER_BUFFER: " + bufferSizeStr);
					// For example, the string "256" yields 256; a non-numeric value throws, is
					// logged, and leaves 0.
					nativeOutputBufferSize = Integer.parseInt(bufferSizeStr);          
				}
			}
		} catch(Exception e) {
			Log.d(TAG, String.valueOf(e.getMessage()));		
		}
	
		return nativeOutputBufferSize;
	}
}
