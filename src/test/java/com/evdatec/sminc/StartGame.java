package com.evdatec.sminc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the host's part only. Robolectric launches the game's activity from
 * the manifest through create, start and resume, then stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
    @Test
    public void start()
    {
        Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().pause().stop();
    }
}
