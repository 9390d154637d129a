/*
 * Exercises the static HGSystemUtil helpers: date, time and number formatting, day of week,
 * sending email, opening URLs, exiting the app and device queries. Each formatting test changes
 * the JVM-wide default zone or locale and restores it in finally. The intent test reads started
 * activities from the ShadowActivity of a set-up activity.
 */
package com.evdatec.mercury;

import static com.evdatec.mercury.HGSystemUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.evdatec.sminc.SoundUtils;
import com.evdatec.sminc.SpaceMinerIncActivity;
import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HGSystemUtilTest
{
    /**
     * A fixed instant in epoch milliseconds, shared by every formatting check.
     */
    private static final long T = 1700000000000L;
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /** Date, time and pattern formats in the given zone, grouped numbers, and day of week with Sunday 0. */
    @Test
    public void formatsAndDays()
    {
        TimeZone zone = TimeZone.getDefault();
        try
        {
            // The default zone is moved away from UTC, so the UTC results below prove the explicit
            // zone argument wins over the default.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals("Nov 14, 2023", getFormattedDate(T, DateFormat.MEDIUM, -1, "UTC"));
            // A style of -1 leaves that part out: here the result has a time but no year.
            String time = getFormattedDate(T, -1, DateFormat.SHORT, "UTC");
            // The short style gives 10:13 where the HH pattern below gives 22:13 for the same
            // instant, so the short time here is 12-hour.
            assertTrue(time, time.startsWith("10:13") && !time.contains("2023"));
            String both = getFormattedDate(T, DateFormat.MEDIUM, DateFormat.SHORT, "UTC");
            assertTrue(both, both.startsWith("Nov 14, 2023") && both.contains("10:13"));
            assertEquals("2023-11-14 22:13", getFormattedDate(T, "yyyy-MM-dd HH:mm", "UTC"));
            // Numbers are grouped in threes with commas: 1234567 gives 1,234,567.
            assertEquals("1,234,567", getFormattedNumber(1234567));
            // getDayOfWeek takes no zone argument, so the default zone is set to UTC to fix which
            // day the instant falls on.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals(0, getDayOfWeek(T - 2 * DAY));
            // Going back one more day than the Sunday result gives 6 rather than -1, so the
            // numbering wraps from Sunday 0 to Saturday 6.
            assertEquals(6, getDayOfWeek(T - 3 * DAY));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    /** Russian and Hebrew locales format with US conventions in both overloads. */
    @Test
    public void usConventionsForRussianAndHebrew()
    {
        Locale locale = Locale.getDefault();
        try
        {
            for (String lang : new String[] {"ru", "iw"})
            {
                // Both the style-based overload and the pattern overload are checked under each
                // locale, and both must give the English month text.
                Locale.setDefault(new Locale(lang));
                assertEquals("Nov 14, 2023", getFormattedDate(T, DateFormat.MEDIUM, -1, "UTC"));
                assertEquals("November", getFormattedDate(T, "MMMM", "UTC"));
            }
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }

    /** Email and URL intents start, exit finishes the activity; processors and audio buffer size. */
    @Test
    public void intentsExitAndDevice()
    {
        // The helpers are static, so a set-up activity is built first for them to act on.
        SpaceMinerIncActivity activity = Robolectric.buildActivity(SpaceMinerIncActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // sendEmail returns true once the send intent is started, with the address wrapped in a
        // one-element array.
        assertTrue(sendEmail("a@b.c", "subj", "body"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("subj", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The query string must survive unchanged: the intent's data equals Uri.parse of the same
        // text.
        assertTrue(openURLWithCatch("https://example.com/x?y=1"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/x?y=1"), view.getData());

        // Exit is observed through the activity's finishing flag.
        requestApplicationExit();
        assertTrue(activity.isFinishing());
        assertTrue(availableProcessors() >= 1);
        // Under Robolectric the audio buffer size is reported as 0.
        assertEquals(0, SoundUtils.getBufferSize());
    }
}
