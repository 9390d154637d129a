/*
 * Checks that HGRenderer's GL callbacks reach the engine, and that its frame pacing follows
 * Mercury's static frame time. Each test builds a fully set-up activity, wraps it in a new
 * renderer and calls the renderer's callbacks directly with null GL arguments. Results are read
 * back from EngineLog or measured with System.nanoTime.
 */
package com.evdatec.mercury;

import static org.junit.Assert.*;

import android.util.DisplayMetrics;

import com.evdatec.sminc.SpaceMinerIncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HGRendererTest
{
    private static HGActivity start()
    {
        // setup() runs the activity through create, start and resume, and the result is returned
        // as its HGActivity base type.
        return Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().get();
    }

    /** GL callbacks reach the engine: GLES init, surface size with the display's real size, frame update. */
    @Test
    public void callbacksReachEngine()
    {
        HGActivity a = start();
        HGRenderer r = new HGRenderer(a);
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 300, 500);
        r.onDrawFrame(null);
        // The expected size comes from the display's real metrics rather than fixed numbers, so
        // the check holds on any display configuration Robolectric reports.
        DisplayMetrics m = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // containsAll checks only that each line is present, not their order or how many times
        // each appears.
        assertTrue(EngineLog.lines().containsAll(Arrays.asList("Mercury.initGLES20()",
                "Mercury.setDisplaySize(300, 500, " + m.widthPixels + ", " + m.heightPixels + ")", "Mercury.update()")));
    }

    /** Frames are throttled to Mercury.getMillisPerFrame: 100 ms per frame waits, 0 never sleeps. */
    @Test
    public void drawFrameThrottles()
    {
        HGRenderer r = new HGRenderer(start());
        try
        {
            Mercury.setMillisPerFrame(100);
            // The first frame sets the reference time, so only the second call has to wait.
            r.onDrawFrame(null);
            long t = System.nanoTime();
            r.onDrawFrame(null);
            // At 100 ms per frame, the 90 ms bound leaves 10 ms of slack for timer granularity.
            assertTrue(System.nanoTime() - t >= 90_000_000L);
            Mercury.setMillisPerFrame(0);
            t = System.nanoTime();
            for (int i = 0; i < 30; i++)
            {
                r.onDrawFrame(null);
            }
            // Thirty frames must average under 10 ms each. Sleeping even 16 ms per frame would
            // take 480 ms and fail.
            assertTrue(System.nanoTime() - t < 300_000_000L);
        }
        finally
        {
            // The frame time is static, so it is reset in finally to keep this change from leaking
            // into later tests in the same JVM.
            Mercury.setMillisPerFrame(16);
        }
    }
}
