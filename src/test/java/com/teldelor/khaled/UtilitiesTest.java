/*
 * Checks TimeFormatter's output at the edges and that DelayedProgress repeats only between start
 * and stop.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void timeFormatterShowsMinutesOrHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59000));
        // 61 minutes gives 1:01:00, so an hours field appears once a full hour is reached; -1
        // comes out as 0:00.
        assertEquals("1:01:00", TimeFormatter.format(61 * 60000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void delayedProgressRepeatsWhileStartedOnly() {
        AtomicInteger steps = new AtomicInteger();
        DelayedProgress blinker = new DelayedProgress(steps::incrementAndGet);
        blinker.startBlinking();
        // The second start must not add a second repeat: 1600 ms still gives exactly 3 steps.
        blinker.startBlinking();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, steps.get());
        blinker.stopBlinking();
        // After stopBlinking, 2000 ms pass with no further step.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, steps.get());
    }
}
