package com.evdatec.sminc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Both entry points do nothing, so callers can keep calling them and no prompt appears.
 */
public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 5;//Min number of launches

    //app rating is disabled
    public static void appLaunched(Context context) {
    }

    //app rating is disabled
    public static void showRateDialog(Context context, SharedPreferences.Editor editor) {
    }
}
