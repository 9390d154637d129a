/*
 * Drives the game activity under Robolectric and checks which engine calls come from its touch,
 * key and back handlers and from the quit dialog, plus hex formatting. Every test starts the
 * activity through start, which also drains the main looper, then reads engine calls back as
 * "Class.method(args)" lines from EngineLog. HGActivity.m_finishedInit is static and shared by all
 * tests in the JVM, so tests set it before use and keysBeforeInit restores it.
 */
package com.evdatec.mercury;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evdatec.sminc.SpaceMinerIncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HGActivityTest
{
    private static final KeyEvent MENU = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);

    private static HGActivity start()
    {
        // setup runs create, start and resume; idle then runs any work that startup posted.
        HGActivity a = Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pointers as x, y, id triples. */
    private static MotionEvent ev(int action, float... p)
    {
        // Three floats per pointer. For example, {10.5, 20, 3, 30, 40.5, 7} gives n = 2: pointer 0
        // at (10.5, 20) with id 3 and pointer 1 at (30, 40.5) with id 7.
        int n = p.length / 3;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = (int) p[3 * i + 2];
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = p[3 * i];
            pc[i].y = p[3 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are 0 and both
        // precisions are 1; only action and pointers matter.
        return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static List<String> touches()
    {
        List<String> out = new ArrayList<>();
        for (String s : EngineLog.lines())
        {
            if (s.startsWith("Mercury.processTouchEvent"))
            {
                // 25 is the length of "Mercury.processTouchEvent", leaving just the bracketed
                // arguments.
                out.add(s.substring(25));
            }
        }
        return out;
    }

    /** Touch: a single DOWN reaches the engine as action 0 with its position and id. */
    @Test
    public void touchDownReachesEngine()
    {
        assertTrue(start().onTouchEvent(ev(MotionEvent.ACTION_DOWN, 10.5f, 20, 3)));
        assertEquals(Arrays.asList("(0, 10.5, 20, 3)"), touches());
    }

    /** Touch: secondary pointer down/up become 0/1 with that pointer; MOVE reports every pointer. */
    @Test
    public void touchSecondPointer()
    {
        HGActivity a = start();
        float[] two = {10.5f, 20, 3, 30, 40.5f, 7};
        // Index bits naming pointer 1, the one with id 7, as the pointer going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        a.onTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | second, two));
        a.onTouchEvent(ev(MotionEvent.ACTION_MOVE, two));
        a.onTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | second, two));
        // Pointer down reports only pointer 1 as 0, the move reports both as 2, and pointer up
        // reports pointer 1 as 1.
        assertEquals(Arrays.asList("(0, 30, 40.5, 7)", "(2, 10.5, 20, 3)", "(2, 30, 40.5, 7)", "(1, 30, 40.5, 7)"), touches());
    }

    /** Keys after init: menu opens the engine's menu, back asks the engine to exit. */
    @Test
    public void keysAfterInitReachEngine()
    {
        HGActivity a = start();
        HGActivity.m_finishedInit = true;
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_MENU, MENU));
        a.onBackPressed();
        assertTrue(EngineLog.lines().containsAll(Arrays.asList("Mercury.systemRequestedOpenMenu()", "Mercury.systemRequestedAppExit()")));
        // After init, back is passed to the engine and the activity stays.
        assertFalse(a.isFinishing());
    }

    /** Keys before init: menu is swallowed, back shuts the engine down and ends the process. */
    @Test
    public void keysBeforeInit()
    {
        HGActivity a = start();
        HGActivity.m_finishedInit = false;
        try
        {
            assertTrue(a.onKeyUp(KeyEvent.KEYCODE_MENU, MENU));
            // Back must throw NoSuchMethodError here; the assertions below show that shutdown was
            // logged and finishing was set before it did.
            assertThrows(NoSuchMethodError.class, a::onBackPressed);
            List<String> e = EngineLog.lines();
            assertTrue(e.contains("Mercury.shutdown()"));
            assertFalse(e.contains("Mercury.systemRequestedOpenMenu()") || e.contains("Mercury.systemRequestedAppExit()"));
            assertTrue(a.isFinishing());
        }
        finally
        {
            // Restores the value the other tests assume.
            HGActivity.m_finishedInit = true;
        }
    }

    private static AlertDialog quit()
    {
        // idle runs any work the call posted before the latest dialog is read.
        SpaceMinerIncActivity.showQuitDialog("Quit?", "Yes", "No");
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(d).getMessage().toString());
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        return d;
    }

    /** Quit dialog: not cancelable; no only closes it, yes finishes the activity. */
    @Test
    public void quitDialogButtons()
    {
        HGActivity a = start();
        AlertDialog d = quit();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(d.isShowing() || a.isFinishing());
        d = quit();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    /** Hex: two lowercase digits per byte without sign extension. */
    @Test
    public void byteArrayToHexString()
    {
        // 0xAF and 0x80 are negative bytes and must give "af" and "80", not sign-extended text;
        // 0x05 keeps its leading zero.
        assertEquals("af05807f", HGActivity.byteArrayToHexString(new byte[] {(byte) 0xAF, 0x05, (byte) 0x80, 0x7F}));
    }
}
