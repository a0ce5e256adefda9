/*
 * Provides the current time in milliseconds and a lazily created day-and-time date format. On API
 * 26 and up, currentTimeMillis reads a java.time.Clock stored in ClockHolder, and the first call
 * that finds none installs the system default clock. Earlier API levels, and that first call, use
 * System.currentTimeMillis.
 */
package app.util;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import kotlin.LazyKt;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class TimeSource {

    @NotNull
    public static final kotlin.Lazy dateFormat;

    static {
        // Kotlin's lazy builds the format from DateFormatFactory on first access and then keeps
        // returning that one object.
        dateFormat = LazyKt.lazy(DateFormatFactory.INSTANCE);
    }

    public static final long currentTimeMillis() {
        final int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 26) {
            final Object clock = ClockHolder.clock;
            if (clock instanceof Clock) {
                return ((Clock) clock).millis();
            }
            // Installs the system clock for later calls; this call still uses System time
            if (sdkInt >= 26 && clock == null) {
                synchronized (ClockHolder.class) {
                    ClockHolder.clock = Clock.systemDefaultZone();
                }
            }
        }
        return System.currentTimeMillis();
    }

    public static final class DateFormatFactory extends Lambda<SimpleDateFormat> implements Function0<SimpleDateFormat>
    {
        public static final DateFormatFactory INSTANCE;

        @NotNull
        @Override
        public SimpleDateFormat invoke() {
            // Day of month plus 24-hour time, for example 05 14:03:09; the US locale keeps the
            // digits ASCII.
            return new SimpleDateFormat("dd HH:mm:ss", Locale.US);
        }

        static {
            INSTANCE = new DateFormatFactory();
        }

        public DateFormatFactory() {
            super(0);
        }
    }
}
