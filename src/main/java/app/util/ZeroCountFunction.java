/*
 * One-argument function object that rejects a null string and otherwise returns 0 for every input;
 * a single INSTANCE is created in the static initializer.
 */
package app.util;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ZeroCountFunction extends Lambda<Integer> implements Function1<String, Integer> {

    public static final ZeroCountFunction INSTANCE;

    static {
        INSTANCE = new ZeroCountFunction();
    }

    public ZeroCountFunction() {
        super(1);
    }

    @Override
    public Integer invoke(final String s) {
        Intrinsics.checkNotNullParameter(s, "it");
        return 0;
    }
}
