package net.torlato;

import kotlin.LazyKt;
import kotlin.Lazy;

public final class ObsaLorHelper {
    public static final ObsaLorHelper instance = null;
    /**
     * Built from CacheSupplier.INSTANCE, whose map holds ObsaLorCache instances only through
     * weak references.
     */
    public static final Lazy cache = LazyKt.lazy(CacheSupplier.INSTANCE);
}
