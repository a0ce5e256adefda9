package net.torlato;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supplies the map for ObsaLorHelper.cache. Values are weak references, so a cached
 * ObsaLorCache does not stay alive just by being in the map.
 */
public final class CacheSupplier extends Lambda<ConcurrentHashMap<String, WeakReference<ObsaLorCache>>> implements Function0<ConcurrentHashMap<String, WeakReference<ObsaLorCache>>> {
    public static final CacheSupplier INSTANCE = new CacheSupplier();

    @Override
    public ConcurrentHashMap<String, WeakReference<ObsaLorCache>> invoke() {
        return new ConcurrentHashMap<>();
    }

    public CacheSupplier() {
        super(0);
    }

}
