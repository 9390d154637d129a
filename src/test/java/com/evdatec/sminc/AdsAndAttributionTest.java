/*
 * Verifies that activity lifecycle calls, tracking wrappers and the install referrer broadcast
 * reach the IronSource, Adjust and referrer receivers. Each test drives the Android side through
 * Robolectric and compares what each SDK logged, read per tag from EngineLog, against an exact
 * ordered list. No SDK is ever started, so every Adjust call ends in a logged refusal instead of
 * an exception.
 */
package com.evdatec.sminc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.adjust.sdk.SharedPreferencesManager;
import com.evdatec.mercury.EngineLog;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsAndAttributionTest
{
    /** Create, resume and pause reach IronSource with the key, and Adjust, which refuses the placeholder token. */
    @Test
    public void lifecycleReachesIronSourceAndAdjust()
    {
        // setup() covers create and resume; pause() then adds the third lifecycle call.
        Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().pause();
        // IronSource is initialised with the configured key and then sees resume and pause in
        // order.
        assertEquals(List.of("init YOUR_IRONSOURCE_APP_KEY", "onResume", "onPause"), EngineLog.messages("IronSource"));
        // Adjust rejects the configured token, so both lifecycle calls after it are refused.
        assertEquals(List.of("Malformed App Token 'YOUR_ADJUST_APP_TOKEN'", "AdjustConfig not initialized correctly",
            "Adjust not initialized, can't perform onResume", "Adjust not initialized, can't perform onPause"), EngineLog.messages("Adjust"));
    }

    /** Events, purchases and deep links reach the unstarted Adjust SDK, which refuses them without throwing. */
    @Test
    public void adjustTrackingIsRefusedWhenNotStarted()
    {
        AdjustWrapper.trackEvent("abc123");
        // Both wrappers produce a trackEvent refusal, so a purchase is tracked as an Adjust event.
        AdjustWrapper.trackInAppPurchase("def456", "EUR", 1.99f, "tx1");
        // A plain Activity launched with a VIEW intent supplies the deep link URI, which Adjust
        // sees as appWillOpenUrl.
        AdjustWrapper.handleDeepLink(Robolectric.buildActivity(Activity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("sminc://open"))).get());
        assertEquals(List.of("Adjust not initialized, can't perform trackEvent", "Adjust not initialized, can't perform trackEvent",
            "Adjust not initialized, can't perform appWillOpenUrl"), EngineLog.messages("Adjust"));
    }

    /** An install referrer broadcast reaches Grow Mobile and Adjust, which keeps the referrer for launch. */
    @Test
    public void installReferrerReachesBothReceivers()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=sminc"));
        // Broadcasts are delivered on the main looper, so it is idled before either receiver's log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("referrer utm_source=sminc"), EngineLog.messages("GrowMobileInstallReceiver"));
        assertEquals(List.of("Adjust not initialized, but referrer saved for launch"), EngineLog.messages("Adjust"));
        // Adjust's own shared-preferences store is read directly to confirm the referrer was saved
        // for a later launch.
        assertTrue(SharedPreferencesManager.getDefaultInstance(app).getRawReferrerArray().toString().contains("utm_source=sminc"));
    }
}
