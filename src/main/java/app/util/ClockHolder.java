package app.util;

public final class ClockHolder {

    // Holds a java.time.Clock once installed; typed as Object so older API levels can load this class
    public static Object clock;
}
