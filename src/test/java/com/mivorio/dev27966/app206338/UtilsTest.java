/*
 * Unit checks for three helpers: TimeFormatter's clock strings, BlinkController's half-second
 * ticks on the main looper, and ThemeUtils's choice of black or white for contrast.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    /**
     * Counts the blinker's runs; JUnit makes a new instance per test, so it starts at 0.
     */
    private int ticks;

    @Test
    public void formatsMinutesUnderAnHourAndHoursFromAnHourOn()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds below a whole second are dropped, not rounded: 999 gives 0:00.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 3665000 ms is 3665 s: one hour, then 65 s as 1 minute and 5 s, with minutes padded to
        // two digits once hours show.
        assertEquals("1:01:05", TimeFormatter.format(3665000));
        assertEquals("10:00:00", TimeFormatter.format(36000000));
    }

    @Test
    public void blinksEveryHalfSecondOnTheMainLooperUntilStopped()
    {
        BlinkController blinker = new BlinkController(new Runnable()
        {
            @Override
            public void run()
            {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                ticks++;
            }
        });
        blinker.start();
        blinker.start();
        // Two starts still give one tick after idle: the first tick runs at once and the second
        // start adds no second chain.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // 1000 ms more brings two ticks, one every 500 ms.
        assertEquals(3, ticks);

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks);

        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A restart ticks at once and again after 500 ms, giving 5.
        assertEquals(5, ticks);
    }

    @Test
    public void contrastColourIsWhiteOnDarkAndBlackOnLightColours()
    {
        assertEquals(Color.WHITE, ThemeUtils.getContrastColor(Color.BLACK));
        assertEquals(Color.WHITE, ThemeUtils.getContrastColor(0xFF3F51B5));
        assertEquals(Color.BLACK, ThemeUtils.getContrastColor(0xFFFFEB3B));
        assertEquals(Color.BLACK, ThemeUtils.getContrastColor(Color.WHITE));
    }
}
