package app.util;

import c.p.a.l;
import c.p.b.f;
import c.p.b.g;

/**
 * A one-argument function that ignores its string and always returns 0.
 */
public final class ZeroCountFunction extends g implements l<String, Integer> {

    public static final ZeroCountFunction INSTANCE;

    static {
        INSTANCE = new ZeroCountFunction();
    }

    public ZeroCountFunction() {
        super(1);
    }

    @Override
    public Integer invoke(final String s) {
        f.e(s, "it");
        return 0;
    }
}
