/*
 * Application class whose onCreate adds nothing to HGApplication's own startup.
 */
package com.evdatec.sminc;

import com.evdatec.mercury.HGApplication;

public class SpaceMinerIncApplication extends HGApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
