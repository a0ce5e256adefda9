/*
 * Keeps the set of whitelisted domains for HTTP DNS in a cache factory shared by all instances,
 * backed by the database and downloaded from the /getDNList request. isHostInWhiteList answers
 * from the cached list. It starts a fetch through whiteListFetcher when no pull time is recorded,
 * or on a miss against an empty list. That fetcher pairs WhiteListRequester with
 * WhiteListExpiryChecker, which reports whether the last pull is seven or more days old.
 * refreshWhiteList downloads unconditionally, then saves the list, updates the cache, notifies
 * DnsObserverHub and clears the latest IP of each host's cached addresses. Both download paths
 * share requestInProgress, and only a non-empty list is saved or moves the pull time.
 */
package dns.whitelist;

import app.cache.CacheFactory;
import app.cache.CacheFactoryImpl;
import app.cache.CachedQuery;
import app.cache.CachedRequest;
import app.cache.Logger;
import app.util.TimeSource;
import app.net.dns.DatabaseHelper;
import app.net.dns.DeviceResource;
import app.net.dns.DnsConfig;
import app.net.dns.DnsEnv;
import app.dns.DnsObserverHub;
import dns.cache.AddressInfoCache;
import app.net.dns.serverhost.NetClient;
import dns.serverhost.ServerHostRequestBuilder;
import app.text.TextHelper;

import c.t.k;

import com.heytap.httpdns.dnsList.AddressInfo;
import com.heytap.httpdns.whilteList.DomainWhiteEntity;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.obrenix.adengine.lk_sdk.b0;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class WhiteDnsLogic {


    /**
     * Resolved on first use from deviceResource.logger.
     */
    @NotNull
    public final Lazy logger$delegate;
    //httpDns基础环境
    @NotNull
    public final DnsEnv dnsEnv;
    //httpDns配置
    @NotNull
    public final DnsConfig dnsConfig;
    @NotNull
    public final DeviceResource deviceResource;

    //数据库相关操作
    @NotNull
    public final DatabaseHelper databaseHelper;

    //统计
    @Nullable
    public final HttpStatHelper statHelper;
    //调度接口
    @Nullable
    public final NetClient netClient;

    /**
     * Lazily returns the static whiteListCache, creating it on first use, so every WhiteDnsLogic
     * instance works on that one cache factory.
     */
    @NotNull
    public final Lazy cache$delegate;

    /**
     * Guard shared with WhiteListRequester. Whichever path wins compareAndSet(false, true) makes
     * the network call, and the other returns at once instead of waiting. Each path resets it to
     * false after its attempt.
     */
    public final AtomicBoolean requestInProgress;
    /**
     * The /getDNList request is built once per instance and reused by refreshWhiteList and
     * WhiteListRequester.
     */
    public final Lazy whiteListRequest$delegate;
    /**
     * Cached query on white_domain_cache_key whose loader reads from the database through
     * CachedWhiteListLoader.
     */
    public final Lazy cachedWhiteList$delegate;
    /**
     * Cached request on the same key, with WhiteListRequester as the fetch and
     * WhiteListExpiryChecker as its condition.
     */
    public final Lazy whiteListFetcher$delegate;
    /**
     * Created with double-checked locking on WhiteDnsLogic.class. volatile stops the unlocked
     * check from seeing a half-built factory. The factory uses the ioExecutor of whichever
     * instance first calls getCache.
     */
    public static volatile CacheFactory<DomainWhiteEntity> whiteListCache;

    /**
     * App id for the whitelist request, computed once through TapAppIdProvider.
     */
    public final Lazy tapAppId$delegate;

    public final Logger getLogger() {
        return (Logger)this.logger$delegate.getValue();
    }

    @NotNull
    public final CacheFactory<DomainWhiteEntity> getCache() {
        return (CacheFactory)this.cache$delegate.getValue();
    }

    public final CachedRequest<DomainWhiteEntity> getWhiteListFetcher() {
        return (CachedRequest)this.whiteListFetcher$delegate.getValue();
    }


    /**
     * Answers from the cached host list and never waits on the network. The stored pull time
     * decides whether a fetch also starts. Example: no pull recorded (0) and the cache holds only
     * "a.com". Asking for "a.com" returns true and fetches; asking for "b.com" returns false and
     * fetches.
     */
    public final boolean isHostInWhiteList(@NotNull String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        long updatetime = deviceResource.sharedPreferences.getLong("dn_list_pull_time", 0L);
        Iterable<DomainWhiteEntity> iterable = (Iterable)((CachedQuery)this.cachedWhiteList$delegate.getValue()).get();
        // Entities are reduced to their host strings, so matching is exact string equality with no
        // suffix or wildcard matching.
        Collection list = new ArrayList<>(b0.p(iterable, 10));
        for (DomainWhiteEntity domainWhiteEntity : iterable) {
            list.add(domainWhiteEntity.getHost());
        }
        List cachedList = (List)list;
        boolean hit = cachedList.contains(host);
        boolean aBoolean;
        // A hit returns true. A fetch is started only when no pull time was ever recorded.
        if (hit) {
            Logger.e(getLogger(), "WhiteDnsLogic", "host:" + host + " hit cache ," + "last update time is " + updatetime, null, null, 12);
            if (updatetime == 0L)
                getWhiteListFetcher().fetch();
            aBoolean = true;
        } else if (updatetime == 0L || cachedList.isEmpty()) {
            Logger.e(getLogger(), "WhiteDnsLogic", TextHelper.newBuilderThree("host:", host, " not hit cache，local size is ").append(cachedList.size()).append(',').append("last update time is ").append(updatetime).append(" and will send request ").toString(), null, null, 12);
            aBoolean = false;
            getWhiteListFetcher().fetch();
        } else {
            Logger.e(getLogger(), "WhiteDnsLogic", "host:" + host + " cache not hit ," + "last update time is " + updatetime, null, null, 12);
            aBoolean = false;
        }
        return aBoolean;
    }

    /**
     * True when the stored pull time is 604800000 ms (7 × 24 × 3600 × 1000, seven days) or more in
     * the past. With no pull recorded, the stored 0 makes it true. It locks on this, like
     * savePullTime.
     */
    public final boolean isListExpired() {
        boolean expired;
        synchronized(this) {
            long updateTime = deviceResource.sharedPreferences.getLong("dn_list_pull_time", 0L);
            long currentTime = TimeSource.currentTimeMillis();
            expired = currentTime - updateTime >= 604800000L;
        }
        return expired;
    }

    /**
     * Stores the current time as dn_list_pull_time. apply() writes asynchronously, and the lock on
     * this pairs the write with isListExpired.
     */
    public final void savePullTime() {
        synchronized(this) {
            deviceResource.sharedPreferences.edit().putLong("dn_list_pull_time", TimeSource.currentTimeMillis()).apply();
        }
    }

    /**
     * Downloads the whitelist regardless of its age and returns true only when a non-empty list
     * came back and was stored. It returns false when another fetch holds requestInProgress,
     * netClient is null, execute returns null, or the list is empty. In each of those cases
     * nothing is saved.
     */
    public final boolean refreshWhiteList() {
        // 通过原子标记避免同时发出两个刷新请求
        Boolean result;
        if (requestInProgress.compareAndSet(false, true)) {
            Logger logger = getLogger();
            Object[] o = new Object[0];
            logger.f("WhiteDnsLogic", "resend white list request.", null, o);
            NetClient netClient = this.netClient;
            if (netClient != null) {
                // The request carries NonEmptyListPredicate as its condition and
                // WhiteListResponseParser as its action.
                List list = (List)netClient.execute((ServerHostRequestBuilder) whiteListRequest$delegate.getValue());
                if (list != null) {
                    Logger.e(getLogger(), "WhiteDnsLogic", TextHelper.newBuilderTwo("refresh white list from net ," ,"size is " ).append(list.size()).append(",update time ").append(new SimpleDateFormat("yy-MM-dd HH:mm:ss-SSS").format(new Date())).toString(), null, null, 12);
                    // An empty list is not saved, so an empty server answer never replaces the
                    // stored whitelist or moves the pull time.
                    if (true ^ list.isEmpty()) {
                        databaseHelper.saveWhiteList(list);
                        savePullTime();
                        // Writes the new list under white_domain_cache_key, the key that
                        // isHostInWhiteList reads through cachedWhiteList.
                        getCache().cache().put("white_domain_cache_key", list);
                        DnsObserverHub observerHub = DnsObserverHub.INSTANCE;
                        ArrayList hosts = new ArrayList(b0.p(list, 10));
                        Iterator iterator = list.iterator();
                        String time;
                        while(iterator.hasNext()) {
                            DomainWhiteEntity entity = (DomainWhiteEntity)iterator.next();
                            hosts.add(entity.getHost());
                        }
                        // Observers receive only the host names, in the order the server sent
                        // them.
                        observerHub.onHostsChanged((List)hosts);
                        Iterator entityIterator = list.iterator();
                        while(entityIterator.hasNext()) {
                            DomainWhiteEntity whiteEntity = (DomainWhiteEntity)entityIterator.next();
                            time = deviceResource.deviceInfo.getKeyPart();
                            String hostKey = whiteEntity.getHost();
                            Intrinsics.checkNotNullParameter(hostKey, "host");
                            // Each address-cache key combines the host, the device key part and
                            // the config key through TextHelper.concat3. "-1" replaces the config
                            // key when k.k(configKey) holds.
                            String configKey = dnsConfig.getConfigKey();
                            if (k.k(configKey)) {
                                configKey = "-1";
                            }
                            hostKey = TextHelper.concat3(hostKey, time, configKey);
                            ExecutorService executor = this.deviceResource.ioExecutor;
                            Class clazz = AddressInfoCache.class;
                            Intrinsics.checkNotNullParameter(executor ,"executor");
                            // The shared AddressInfoCache instance is created here on first use,
                            // with the same double-checked locking on AddressInfoCache.class and
                            // the device ioExecutor.
                            if (AddressInfoCache.instance == null) {
                                synchronized(clazz) {
                                    if (AddressInfoCache.instance == null) {
                                        CacheFactoryImpl cacheFactoryImpl = new CacheFactoryImpl(executor, null);
                                        AddressInfoCache.instance = cacheFactoryImpl;
                                    }
                                }
                            }
                            CacheFactory instant = AddressInfoCache.instance;
                            Intrinsics.checkNotNull(instant);
                            // Every cached AddressInfo under this host's key has latelyIp set to
                            // null.
                            Iterator addressIterator = instant.cache().get(hostKey).iterator();
                            while(addressIterator.hasNext()) {
                                AddressInfo addressInfo = (AddressInfo)addressIterator.next();
                                addressInfo.setLatelyIp((String)null);
                            }
                        }
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    // null here and below marks a missing answer, which the final areEqual check
                    // turns into false, the same as an empty list.
                    result = null;
                }
            } else {
                result = null;
            }

            // Cleared before returning so later refreshes and WhiteListRequester calls can take
            // the flag again.
            this.requestInProgress.set(false);
            return Intrinsics.areEqual(result, true);
        } else {
            return false;
        }
    }

    /**
     * Only the first four collaborators are checked. A null netClient makes every fetch return no
     * list, and a null statHelper skips statistics reporting in WhiteListResponseParser.
     */
    public WhiteDnsLogic(@NotNull DnsEnv dnsEnv, @NotNull DnsConfig dnsConfig, @NotNull DeviceResource deviceResource,  @NotNull DatabaseHelper databaseHelper, @Nullable NetClient netClient, @Nullable HttpStatHelper statHelper) {
        super();
        Intrinsics.checkNotNullParameter(dnsEnv, "dnsEnv");
        Intrinsics.checkNotNullParameter(dnsConfig, "dnsConfig");
        Intrinsics.checkNotNullParameter(deviceResource, "deviceResource");
        Intrinsics.checkNotNullParameter(databaseHelper, "databaseHelper");
        this.dnsEnv = dnsEnv;
        this.dnsConfig = dnsConfig;
        this.deviceResource = deviceResource;
        this.databaseHelper = databaseHelper;
        this.netClient = netClient;
        this.statHelper = statHelper;
        this.logger$delegate = LazyKt.lazy(new Function0() {
            @Override
            public Object invoke() {
                return WhiteDnsLogic.this.deviceResource.logger;
            }
        });


        this.cache$delegate = LazyKt.lazy(new Function0() {
            @Override
            public Object invoke() {
                ExecutorService executor = WhiteDnsLogic.this.deviceResource.ioExecutor;
                Class clazz = WhiteDnsLogic.class;
                if (WhiteDnsLogic.whiteListCache == null) {
                    synchronized (clazz) {
                        if (WhiteDnsLogic.whiteListCache == null) {
                            WhiteDnsLogic.whiteListCache = new CacheFactoryImpl<>(executor, null);
                        }
                    }
                }
                CacheFactory instant = WhiteDnsLogic.whiteListCache;
                Intrinsics.checkNotNull(instant);
                return instant;
            }
        });

        this.requestInProgress = new AtomicBoolean(false);
        this.tapAppId$delegate = LazyKt.lazy(TapAppIdProvider.INSTANCE);
        this.whiteListRequest$delegate = LazyKt.lazy(new Function0() {
            @Override
            public Object invoke() {
                // The request map holds one pair, the app id under "TAP-APP", read lazily here on
                // first build.
                Pair[] pairs = new Pair[]{new Pair<>("TAP-APP", (String)WhiteDnsLogic.this.tapAppId$delegate.getValue())};
                LinkedHashMap map = new LinkedHashMap<>(b0.C(1));
                c.m.e_2.s(map, pairs);
                ServerHostRequestBuilder request = new ServerHostRequestBuilder<>("/getDNList", true, map, null, false, 24);
                // The parser keeps a reference to this request so it can report the request path
                // with its statistics.
                request.setCondition(NonEmptyListPredicate.INSTANCE);
                request.setAction(new WhiteListResponseParser(request, WhiteDnsLogic.this));
                return request;
            }
        });
        this.cachedWhiteList$delegate = LazyKt.lazy(new Function0() {
            @Override
            public Object invoke() {
                CacheFactory cache = WhiteDnsLogic.this.getCache();
                WhiteDnsLogic owner = WhiteDnsLogic.this;
                // Bound to white_domain_cache_key, which whiteListFetcher and refreshWhiteList
                // also use.
                return cache.query(new CachedWhiteListLoader(owner)).withKey("white_domain_cache_key");
            }
        });
        this.whiteListFetcher$delegate = LazyKt.lazy(new Function0() {
            @Override
            public Object invoke() {
                CacheFactory cache = WhiteDnsLogic.this.getCache();
                WhiteDnsLogic owner = WhiteDnsLogic.this;
                // isHostInWhiteList is the only caller of fetch() on this request in this class.
                return cache.request(new WhiteListRequester(owner)).withCondition(new WhiteListExpiryChecker(owner)).withKey("white_domain_cache_key");
            }
        });
    }

}
