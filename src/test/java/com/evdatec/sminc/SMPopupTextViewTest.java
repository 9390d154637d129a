/*
 * Tests the SMPopupTextView text-entry dialog. It is opened with an engine pointer, a password
 * flag, a return flag, a maximum length and a list of allowed characters. Text enters on window
 * focus and typing is filtered; DONE sends the text to the engine tagged with the pointer. At most
 * one popup is held in the static s_popup, which setUp clears so no earlier test's popup counts as
 * open.
 */
package com.evdatec.sminc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.evdatec.mercury.EngineLog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SMPopupTextViewTest
{
    @Before
    public void setUp()
    {
        Robolectric.buildActivity(SpaceMinerIncActivity.class).setup();
        SMPopupTextView.s_popup = null;
    }

    /**
     * The dialog is built on the main looper, so the looper is idled before fetching it; giving it
     * window focus then loads the initial text.
     */
    private static Dialog open(long ptr, boolean password, boolean ret, int max, String allowed)
    {
        SMPopupTextView.createSMPopupTextView(ptr, "desc", "init", "OK", password, false, ret, max, allowed);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.onWindowFocusChanged(true);
        return d;
    }

    private static EditText edit(Dialog d)
    {
        // This depends on the layout: the EditText is the first child of the first child of the
        // dialog's content view.
        return (EditText) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Initial text on focus, filtered typing, and DONE sends the text to the engine and dismisses. */
    @Test
    public void typeAndDone()
    {
        Dialog d = open(4101, false, false, 6, "abcdefghijklmnopqrstuvwxyz");
        EditText e = edit(d);
        assertEquals("init", e.getText().toString());
        // An insertion holding any disallowed character is refused as a whole: the allowed "a" is
        // dropped along with "1".
        e.append("a1");
        assertEquals("init", e.getText().toString());
        e.append("xyz");
        // With a maximum length of 6, only x and y fit after the four letters of "init", so z is
        // cut.
        assertEquals("initxy", e.getText().toString());
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // DONE sends the pointer and the final text, then dismisses the dialog and clears s_popup.
        assertTrue(EngineLog.lines().contains("SMPopupTextView.textEntryComplete(4101, initxy)"));
        assertFalse(d.isShowing());
        assertNull(SMPopupTextView.s_popup);
    }

    /** A password field hides its text; an initial text longer than maxLength is cut. */
    @Test
    public void passwordAndCut()
    {
        // A null allowed list is passed here; the maximum of 3 cuts "init" to "ini".
        EditText e = edit(open(4102, true, false, 3, null));
        assertTrue(e.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("ini", e.getText().toString());
    }

    /** With return enabled: the field is multi-line, an empty list accepts anything, a list adds only newline, and actions neither send nor dismiss. */
    @Test
    public void returnEnabled()
    {
        // An empty allowed list accepts every character, including "!" and newline.
        Dialog d = open(4103, false, true, 20, "");
        EditText e = edit(d);
        assertNotEquals(0, e.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        e.append("Q!\n");
        assertEquals("initQ!\n", e.getText().toString());
        // With return enabled, DONE neither sends the text nor closes the dialog.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(d.isShowing());
        assertFalse(EngineLog.lines().toString().contains("textEntryComplete(4103"));

        // The second popup's allowed list is "init", so "\n" is still accepted while "x" is
        // refused.
        e = edit(open(4104, false, true, 20, "init"));
        e.append("\n");
        e.append("x");
        assertEquals("init\n", e.getText().toString());
    }

    /** A second create replaces the first popup; dismissSMPopupTextView closes the open one. */
    @Test
    public void replaceAndDismiss()
    {
        Dialog first = open(4105, false, false, 10, null);
        Dialog second = open(4106, false, false, 10, null);
        // A second create makes a new dialog and closes the first one.
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        SMPopupTextView.dismissSMPopupTextView();
        // The dismissal runs on the main looper, so the looper is idled before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertNull(SMPopupTextView.s_popup);
    }
}
