/*
 * Builds cache keys for address lookups and hands out one cache factory of address entries that
 * every instance of this class shares. The factory is made lazily on the first getCache call. It
 * uses the executor from the device resource of whichever instance asks first. Later instances get
 * the static instance back, so their own executor is never used for it. Keys combine the host, the
 * carrier and the configured aug value.
 */
package dns.cache;

import app.text.TextHelper;

import com.heytap.httpdns.dnsList.AddressInfo;
import kotlin.LazyKt;

import app.cache.CacheFactory;
import app.cache.CacheFactoryImpl;
import core.env.DeviceInfo;

import dns.DnsStore;
import dns.DnsStore.DeviceResource;
import dns.DnsStore.DnsConfig;

import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AddressInfoCache {
    @NotNull public final DnsConfig dnsConfig;

    @NotNull public final DeviceResource deviceResource;

    @NotNull public final DnsStore database;

    @NotNull public final Lazy cacheLazy;

    /**
     * Shared by all instances. It is volatile so that the unlocked null check in the cache
     * initializer sees a fully built factory once another thread has published it.
     */
    public static volatile CacheFactory<AddressInfo> instance;

    /**
     * Returns deviceResource.deviceInfo on first access and keeps that same object afterwards.
     */
    public final Lazy deviceInfoLazy;

    public AddressInfoCache(@NotNull DnsConfig dnsConfig, @NotNull DeviceResource deviceResource, @NotNull DnsStore database) {
        Intrinsics.checkNotNullParameter(dnsConfig, "dnsConfig");
        Intrinsics.checkNotNullParameter(deviceResource, "deviceResource");
        Intrinsics.checkNotNullParameter(database, "database");

        this.dnsConfig = dnsConfig;
        this.deviceResource = deviceResource;
        this.database = database;
        this.cacheLazy = LazyKt.lazy(new Function0<CacheFactory<AddressInfo>>() {

            @Override
            public CacheFactory<AddressInfo> invoke() {
                ExecutorService cacheExecutor = deviceResource.executor;
                Class cls = AddressInfoCache.class;
                Intrinsics.checkNotNullParameter(cacheExecutor, "executor");
                // one cache instance shared by all AddressInfoCache objects
                if (instance == null) {
                    // The class object is the lock. The second null check inside it stops two
                    // threads that both passed the first check from each creating a factory.
                    synchronized (cls) {
                        if (instance == null) {
                            int i = CacheFactory.initialValue;
                            Intrinsics.checkNotNullParameter(cacheExecutor, "executor");
                            CacheFactoryImpl.Companion companion = CacheFactoryImpl.companion;
                            Intrinsics.checkNotNullParameter(cacheExecutor, "executor");
                            instance = new CacheFactoryImpl<>(cacheExecutor, null);
                        }
                    }
                }
                CacheFactory<AddressInfo> cacheFactory = instance;
                Intrinsics.checkNotNull(cacheFactory);
                return cacheFactory;
            }
        });
        this.deviceInfoLazy = LazyKt.lazy(new Function0<DeviceInfo>() {

            @Override
            public DeviceInfo invoke() {
                return deviceResource.deviceInfo;
            }
        });
    }

    @NotNull
    public final String buildCacheKey(@NotNull String host, @Nullable String carrier) {
        Intrinsics.checkNotNullParameter(host, "host");

        String config = dnsConfig.aug();
        // A blank aug becomes "-1", so each key still carries a version part. For host "a",
        // carrier "c" and aug "  ", the parts passed on are "a", "c" and "-1".
        String version = StringsKt.isBlank(config) ? "-1" : config;

        return TextHelper.concat3(host, carrier, version);
    }

    @NotNull
    public final CacheFactory<AddressInfo> getCache() {
        // The first call on any instance runs the lazy initializer, which may create the shared
        // factory.
        return (CacheFactory<AddressInfo>) this.cacheLazy.getValue();
    }

}
