/*
 * Checks that TimeSource.currentTimeMillis installs a Clock into ClockHolder.clock when none is
 * set, and that the times it returns fall between two system readings and do not go backwards
 * between calls.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSourceTest {
    @Test
    public void givesTheCurrentTimeFromTheClockItInstalls() {
        // The field is static and may have been set by an earlier test. Clearing it makes the
        // first call go through the install path.
        ClockHolder.clock = null;
        long before = System.currentTimeMillis();
        long first = TimeSource.currentTimeMillis();
        assertTrue(ClockHolder.clock instanceof Clock);
        long second = TimeSource.currentTimeMillis();
        long after = System.currentTimeMillis();
        assertTrue(before <= first && first <= second && second <= after);
    }
}
