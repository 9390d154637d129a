/* Stand-in for the FMOD audio engine's Java side, which no registry serves: init and close do nothing. */
package org.fmod;

import android.content.Context;

public class FMOD
{
    public static void init(Context context)
    {
    }

    public static void close()
    {
    }
}
