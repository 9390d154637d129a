/*
 * Checks IabHelper's service setup and the activity's routing of activity results. One test relies
 * on the default environment, where no billing service resolves and setup fails. The other
 * registers a resolvable billing service and bindable component through Robolectric shadows, then
 * follows setup and dispose through the bound and unbound connection lists.
 */
package com.evdatec.sminc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import com.evdatec.sminc.iap.googleplay.IabHelper;
import com.evdatec.sminc.iap.googleplay.IabResult;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest
{
    /** Without a billing service the activity's setup fails; IabHelper keeps its purchase result, others reach the handler. */
    @Test
    public void activitySetupFailsAndRoutesResults()
    {
        SpaceMinerIncActivity activity = Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().get();
        // The failure is only logged under the SMINC tag; the activity is still created.
        assertTrue(ShadowLog.getLogsForTag("SMINC").stream().anyMatch(i -> i.msg.equals(
            "IabHelper setup failure. IabResult: Billing service unavailable on device. (response: 3)")));
        List<Object> got = new ArrayList<>();
        // The handler records each (requestCode, resultCode, data) triple it receives.
        activity.setActivityResultHandler((r, c, d) -> got.add(List.of(r, c, d)));
        Intent data = new Intent();
        activity.onActivityResult(123, Activity.RESULT_OK, data);
        // The purchase request code is consumed by IabHelper, so only the request-123 triple
        // reaches the handler.
        activity.onActivityResult(IabHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, data);
        assertEquals(List.of(List.of(123, Activity.RESULT_OK, data)), got);
    }

    /** With a billing service installed, setup succeeds once bound and dispose unbinds once. */
    @Test
    public void setupSucceedsOnceBoundAndDisposeUnbinds()
    {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Billing";
        // The BIND intent is resolved only with its package set, matching the package given to the
        // resolve info.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        // Binding that component hands back a plain Binder, so the connection can complete.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new Binder());
        List<IabResult> results = new ArrayList<>();
        IabHelper helper = new IabHelper(app, null, null);
        helper.startSetup(results::add);
        // Setup does not finish synchronously; the result arrives only after the main looper runs
        // the connection callback.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        // A snapshot of the bound connections is taken before dispose, for comparison with the
        // unbound list.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        helper.dispose();
        helper.dispose();
        // Calling dispose twice leaves exactly one binding, unbound once.
        assertEquals(1, bound.size());
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }
}
