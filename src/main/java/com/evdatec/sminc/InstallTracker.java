/*
 * Sends each received broadcast to both the GrowMobile and Adjust install receivers, with the same
 * context and intent.
 */
package com.evdatec.sminc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.growmobile.GrowMobileInstallReceiver;

public class InstallTracker extends BroadcastReceiver {
	private static final String TAG = "InstallTracker";
	
	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {
	    Log.d(TAG, "InstallTracking for com.evdatec.sminc");

	    Log.d(TAG, "InstallTracking Sent to Grow Mobile");
	    // A new receiver is created for every broadcast. Grow Mobile handles the intent first,
	    // then Adjust.
	    new GrowMobileInstallReceiver().onReceive(context, intent);

	    Log.d(TAG, "InstallTracking Sent to Adjust");
	    new AdjustReferrerReceiver().onReceive(context, intent);
	    
	 }
}
