package com.evdatec.mercury;

import android.content.Intent;

/**
 *
 * Implement this in your Activity if you would like notification of onActivityResult callbacks.
 *
 */
public interface ActivityResultHandler {
    /**
     * Called only after the activity's own handling, with the same arguments.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
