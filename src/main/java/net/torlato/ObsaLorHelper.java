package net.torlato;

import com.obrenix.adengine.lk_sdk.b0;

public final class ObsaLorHelper {
    public static final ObsaLorHelper instance = null;
    /**
     * Built from CacheSupplier.INSTANCE, whose map holds ObsaLorCache instances only through
     * weak references.
     */
    public static final c.c_2 cache = b0.z(CacheSupplier.INSTANCE);
}
