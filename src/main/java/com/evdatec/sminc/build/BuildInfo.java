package com.evdatec.sminc.build;

import com.evdatec.sminc.SpaceMinerIncActivity;

/**
 * These are build time configuration stuff. If you want to produce applications
 * with different capabilities you should change these variables and build them separately.
 */
public class BuildInfo
{
	/**
	 * Which app store you are going to use in your distribution.
	 */
	public static final SpaceMinerIncActivity.AppStore kAppStore = SpaceMinerIncActivity.AppStore.GooglePlay;

	/**
	 * Which service you are using to push notifications into user device.
	 */
	public static final SpaceMinerIncActivity.PushNotificationService kPushNotificationService = SpaceMinerIncActivity.PushNotificationService.GoogleCloudMessaging;
}
