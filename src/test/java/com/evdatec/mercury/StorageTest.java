/*
 * Checks the static HGSharedPreferences getters and setters and the Keychain password store
 * against a set-up activity. Each test first builds the activity and then calls the static
 * helpers, which act on that activity's preferences. The keychain test also reads the raw stored
 * value to compare it with the password.
 */
package com.evdatec.mercury;

import static com.evdatec.mercury.HGSharedPreferences.*;
import static org.junit.Assert.*;

import android.content.Context;
import com.evdatec.sminc.SpaceMinerIncActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    /** Each type round-trips through the primary activity's preferences; missing keys give the default. */
    @Test
    public void sharedPreferencesRoundTrip()
    {
        // The activity is built before any put, since the static helpers store into its
        // preferences.
        Robolectric.buildActivity(SpaceMinerIncActivity.class).setup();
        putBoolean("b", true);
        putFloat("f", 2.5f);
        putInt("i", 42);
        // 1L << 40 is 1,099,511,627,776, beyond the int range, so the round trip shows the value
        // is kept as a long.
        putLong("l", 1L << 40);
        putString("s", "text");
        assertTrue(getBoolean("b", false));
        // A delta of 0 works because 2.5 is exact in binary floating point.
        assertEquals(2.5f, getFloat("f", 0f), 0f);
        assertEquals(42, getInt("i", 0));
        assertEquals(1L << 40, getLong("l", 0));
        assertEquals("text", getString("s", null));
        assertFalse(getBoolean("x", false));
        // The missing-key defaults are non-zero values such as -1 and "d", so a getter that
        // ignored its default and returned zero would fail.
        assertEquals(-1f, getFloat("x", -1f), 0f);
        assertEquals(-1, getInt("x", -1));
        assertEquals(-1L, getLong("x", -1L));
        assertEquals("d", getString("x", "d"));
    }

    /** The keychain gives the password back, stores it obscured, and gives "" for an unknown user. */
    @Test
    public void keychainObscuresPassword()
    {
        SpaceMinerIncActivity activity = Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().get();
        Keychain.storePasswordForUsername("user", "s3cret");
        assertEquals("s3cret", Keychain.getPasswordForUsername("user"));
        // The raw entry sits under the username key in the activity's MODE_PRIVATE preferences.
        String stored = activity.getPreferences(Context.MODE_PRIVATE).getString("user", null);
        assertNotNull(stored);
        assertNotEquals("s3cret", stored);
        // An unknown user gives the empty string, not null.
        assertEquals("", Keychain.getPasswordForUsername("nobody"));
    }
}
