/*
 * Shows a text-entry dialog for native code and passes the typed text back through
 * textEntryComplete, along with the pointer given at creation. The static create and dismiss
 * methods post their work to the primary activity's UI thread. They share the static s_popup, so
 * creating a popup first dismisses the one already shown. The constructor builds the EditText
 * through setupEditText, and the first window focus change sets the line limit and the initial
 * text once the window has a size. Editor actions finish entry only when newlines are disallowed.
 */
package com.evdatec.sminc;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdatec.mercury.HGActivity;
import com.evdatec.mercury.HGCharacterFilter;
import com.evdatec.mercury.Mercury;

public class SMPopupTextView extends Dialog implements TextView.OnEditorActionListener, View.OnClickListener {
    
    /**
     * Receives the pointer given at creation, returned unchanged, together with the final text.
     */
    private static native void textEntryComplete(long nativePointer, String text);
    
    final int kPadding = 0;
    final float kFontSize = 20;
    final int kMargin = 2;
    
    long m_nativePointer;
    String m_initText;
    EditText m_editText;
    TextView m_description;
    Button m_actionButton;
    /**
     * Read and replaced only inside UI-thread runnables and view callbacks, so access is not
     * interleaved.
     */
    static SMPopupTextView s_popup = null;
    /**
     * Makes the sizing and initial-text step in onWindowFocusChanged run only once, even though
     * focus can change many times.
     */
    boolean m_initialized = false;
    boolean m_allowNewLines;
    
    
    /**
     * Safe to call from any thread because all the work runs in a runnable on the UI thread;
     * maxLength becomes the length filter's limit.
     */
    public static void createSMPopupTextView(final long nativePointer, final String descriptionText, final String editText, final String actionButtonText, final boolean isPasswordField, final boolean autocorrectEnabled, final boolean returnEnabled, final int maxLength, final String allowedCharacters) {
        Mercury.getPrimaryActivity().runOnUiThread(new Runnable() {public void run() {
            if (s_popup != null) {
                s_popup.dismiss();
            }
            
            s_popup = new SMPopupTextView(nativePointer, descriptionText, editText, actionButtonText, isPasswordField, autocorrectEnabled, returnEnabled, maxLength, allowedCharacters);
            // Sizes the window to the full GL view width and a fifth of its height, for example
            // 1080x1920 gives 1080x384.
            s_popup.getWindow().setLayout(Mercury.getPrimaryActivity().getGLView().getWidth(), Mercury.getPrimaryActivity().getGLView().getHeight() / 5);
            s_popup.show();
        }});
    }
    
    
    public static void dismissSMPopupTextView() {
        Mercury.getPrimaryActivity().runOnUiThread(new Runnable() {public void run() {
            if (s_popup != null) {
                s_popup.dismiss();
                s_popup = null;
            }
        }});
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (!m_initialized) {
            m_initialized = true;
            
            // Fit as many text lines as the dialog's height allows
            View decorView = getWindow().getDecorView();
            // Example: a 384-pixel decor with no padding, minus edit padding 20+4+20, leaves 340;
            // with a 50-pixel line height, integer division gives 6 lines.
            int height = decorView.getHeight() - (decorView.getPaddingTop() + decorView.getPaddingBottom());
            height-= kPadding;
            height -= m_editText.getPaddingBottom() + 4 + m_editText.getPaddingTop();
            int lineCount = height / m_editText.getLineHeight();
            m_editText.setMaxLines(lineCount);
            
            // The constructor leaves the field empty, so the caller's text first appears here,
            // with the caret placed at its end.
            m_editText.setText(m_initText);
            m_editText.setSelection(m_editText.getText().length());
        }
    }
    
    
    public SMPopupTextView(long nativePointer, String descriptionText, String editText, String actionButtonText, boolean isPasswordField, boolean autocorrectEnabled, boolean returnEnabled, int maxLength, String allowedCharacters) {
        super(Mercury.getPrimaryActivity());
        
        m_nativePointer = nativePointer;
        m_allowNewLines = returnEnabled;
        
        LinearLayout dialogLayout;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        HGActivity activity = Mercury.getPrimaryActivity();
        dialogLayout = new LinearLayout(activity);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setGravity(Gravity.CENTER);
        dialogLayout.setPadding(kPadding, kPadding, kPadding, kPadding);
        
        m_initText = editText;
        
        // An empty string is passed so the real initial text waits for onWindowFocusChanged.
        setupEditText("", isPasswordField, autocorrectEnabled, maxLength, allowedCharacters);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(kMargin, kMargin, kMargin, kMargin);
        dialogLayout.addView(m_editText, params);
        setContentView(dialogLayout);

        setCanceledOnTouchOutside(false);
        // Keeps the keyboard shown and pans the window instead of resizing it, so the one-fifth
        // height set by the creator stays.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    
    
    void setupDescription(String descriptionText) {
        m_description = new TextView(Mercury.getPrimaryActivity());
        m_description.setTextSize(kFontSize);
        m_description.setText(descriptionText);
    }
    
    
    void setupEditText(String edit, boolean isPasswordField, boolean autocorrectEnabled, int maxLength, String allowedCharacters) {
        m_editText = new EditText(Mercury.getPrimaryActivity());
        // The first slot caps the length and the second restricts which characters are accepted.
        InputFilter[] filter = new InputFilter[2];
        filter[0] = new InputFilter.LengthFilter(maxLength);
        // An empty or null list allows everything, newlines included.
        if (m_allowNewLines && allowedCharacters != null && allowedCharacters.length() > 0) {
            // Lets the Enter key's character pass a restricted list when newlines are enabled.
            allowedCharacters += "\n";
        }
        HGCharacterFilter characterFilter = new HGCharacterFilter();
        characterFilter.setValidCharacterList(allowedCharacters);
        filter[1] = characterFilter;
        if (isPasswordField) {
            // Only a variation is set here; the text class is ORed in further down.
            m_editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            m_editText.setInputType(InputType.TYPE_NULL);
        }
        if (!autocorrectEnabled) {
            m_editText.setInputType(m_editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // Added in every case, so the password variation set earlier takes effect under the text
        // class.
        m_editText.setInputType(m_editText.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // A popup that allows newlines stays multi-line.
        m_editText.setSingleLine(!m_allowNewLines);
        // setSingleLine replaces the transformation method, so a password's comes after it.
        if (isPasswordField) {
            m_editText.setTransformationMethod(new PasswordTransformationMethod());
        }
        m_editText.setFilters(filter);
        m_editText.setText(edit);
        m_editText.setSelection(m_editText.getText().length());
        
        
        m_editText.setOnEditorActionListener(this);
        // Makes the keyboard's action key report IME_ACTION_DONE to onEditorAction.
        m_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
    
   
    @Override public void onClick(View v) {
        if (v == m_actionButton) {
            // Reports the text first, then clears the shared popup so a later dismiss finds
            // nothing.
            textEntryComplete(m_nativePointer, m_editText.getText().toString());
            if (s_popup != null) {
                s_popup.dismiss();
                s_popup = null;
            }
        }
    }
        
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    Log.i("Mercury", "WORKS got editor action "+actionId);
    
    // With newlines allowed nothing happens here, and the false return lets the editor handle the
    // key normally.
    if (!m_allowNewLines) {
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            Log.i("Mercury", "WORKS got return");
            
            textEntryComplete(m_nativePointer, m_editText.getText().toString());
        }
        // Any other action id also closes the popup, but without reporting the text.
        if (s_popup != null) {
            s_popup.dismiss();
            s_popup = null;
        }
        
    }
    
    return false;
    }
}
