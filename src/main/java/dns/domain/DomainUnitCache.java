/*
 * Finds the dnUnit set for a host through a shared, lazily created cache of domain-unit entities
 * that is backed by the DNS database. queryDnUnitSet builds a key from the host and the aug value.
 * It gives the cache a loader that reads every row for the host and keeps rows whose aug equals
 * the configured aug and whose adg equals the device's. The answer is the dnUnit set of the first
 * fetched entry, or null. The static cache factory is created once, under a class lock, with the
 * executor of whichever instance first needs it.
 */
package dns.domain;

import com.heytap.httpdns.domainUnit.DomainUnitEntity;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import kotlin.LazyKt;

import app.cache.CacheFactory;
import app.cache.CacheFactoryImpl;
import app.cache.Logger;

import dns.DnsStore;
import dns.DnsStore.DeviceResource;
import dns.DnsStore.DnsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import store.db.QueryOptions;

public final class DomainUnitCache {

    @NotNull
    public final DnsConfig dnsConfig;

    @NotNull
    public final DeviceResource deviceResource;

    @NotNull
    public final DnsStore databaseHelper;

    @NotNull public final Lazy cacheLazy;

    /**
     * Returns deviceResource.logger on first access and keeps it afterwards.
     */
    public final Lazy loggerLazy;

    /**
     * Volatile so that the unlocked null check in the cache initializer sees a fully built
     * factory.
     */
    public static volatile CacheFactory<DomainUnitEntity> instance;

    public DomainUnitCache(@NotNull DnsConfig dnsConfig, @NotNull DeviceResource deviceResource, @NotNull DnsStore databaseHelper, @Nullable HttpStatHelper stat) {
        Intrinsics.checkNotNullParameter(dnsConfig, "dnsConfig");
        Intrinsics.checkNotNullParameter(deviceResource, "deviceResource");
        Intrinsics.checkNotNullParameter(databaseHelper, "databaseHelper");

        this.dnsConfig = dnsConfig;
        this.deviceResource = deviceResource;
        this.databaseHelper = databaseHelper;
        this.loggerLazy = LazyKt.lazy(new Function0<Logger>() {

            @Override
            public Logger invoke() {
                return deviceResource.logger;
            }
        });
        this.cacheLazy = LazyKt.lazy(new Function0<CacheFactory<DomainUnitEntity>>() {

            @Override
            public CacheFactory<DomainUnitEntity> invoke() {
                ExecutorService cacheExecutor = deviceResource.executor;
                Class cls = DomainUnitCache.class;
                Intrinsics.checkNotNullParameter(cacheExecutor, "executor");
                // one cache instance shared by all DomainUnitCache objects
                if (instance == null) {
                    // The lock is DomainUnitCache.class. The inner null check stops two threads
                    // that raced past the outer check from each creating a factory.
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
                CacheFactory<DomainUnitEntity> cacheFactory = instance;
                Intrinsics.checkNotNull(cacheFactory);
                return cacheFactory;
            }
        });
    }

    @NotNull
    public final String buildCacheKey(@NotNull String host) {
        Intrinsics.checkNotNullParameter(host, "host");

        String config = dnsConfig.aug();
        // Worked keys: host "a" with aug "7" gives "a#7", and host "a" with a blank aug gives
        // "a#-1".
        String version = StringsKt.isBlank(config) ? "-1" : config;

        return host + '#' + version;
    }

    @NotNull
    public final CacheFactory<DomainUnitEntity> getCache() {
        return (CacheFactory<DomainUnitEntity>) this.cacheLazy.getValue();
    }

    @Nullable
    public final String queryDnUnitSet(@NotNull String host) {
        Intrinsics.checkNotNullParameter(host, "host");

        String cacheKey = buildCacheKey(host);
        // Captures host and the enclosing instance. Its invoke reads the aug value again when it
        // runs, not when the key was built.
        final class DomainUnitQuery extends Lambda<List<? extends DomainUnitEntity>> implements Function0<List<? extends DomainUnitEntity>> {

            DomainUnitQuery() {
                super(0);
            }

            @Override
            public List<? extends DomainUnitEntity> invoke() {

                String aug = dnsConfig.aug();
                DnsStore database = databaseHelper;
                String queryHost = host;
                Objects.requireNonNull(database);
                Intrinsics.checkNotNullParameter(queryHost, "host");

                Iterable dnUnitList;
                try {
                    dnUnitList = database.getDatabase()
                            .query(new QueryOptions(false, null, "host = ?", new String[]{queryHost}, null, null, null, null, 243),
                            DomainUnitEntity.class);
                    // A null query result is treated as no rows.
                    if (dnUnitList == null) {
                        dnUnitList = EmptyList.INSTANCE;
                    }
                } catch (Exception e) {
                    Logger logger = database.logger;
                    if (logger != null) {
                        Logger.error(logger, "HttpDnsDao", "getDnUnitSet sqlite error", null, null, 12);
                    }

                    dnUnitList = EmptyList.INSTANCE;
                }

                // keep the entries of the configured aug
                ArrayList<DomainUnitEntity> sameAug = new ArrayList<>();
                for (Object item : dnUnitList) {
                    if (Intrinsics.areEqual(((DomainUnitEntity) item).getAug(), aug)) {
                        sameAug.add((DomainUnitEntity) item);
                    }
                }

                // and of these the ones matching the device's adg
                ArrayList<DomainUnitEntity> match = new ArrayList<>();
                for (DomainUnitEntity item : sameAug) {
                    // The device's adg is read from deviceResource.deviceInfo for each entry; the
                    // lazy fields are not used here.
                    if (Intrinsics.areEqual(item.getAdg(), DomainUnitCache.this.deviceResource.deviceInfo.getAdg())) {
                        match.add(item);
                    }
                }

                return match;

            }
        }
        // An empty fetched list makes firstOrNull return null, and the method then returns null.
        DomainUnitEntity dnsUseDomainUnitEntity = CollectionsKt.firstOrNull(getCache().withLoader(new DomainUnitQuery()).withKey(cacheKey).fetch());
        return dnsUseDomainUnitEntity != null ? dnsUseDomainUnitEntity.getDnUnitSet() : null;
    }

}
