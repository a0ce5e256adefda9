/*
 * Resolves a host name to server-host entries from a ServerHostManager's cache. It prefers fresh
 * entries and falls back to expired ones, adds their host names to ServerHostRegistry, and
 * schedules a background refresh once the stored expiry time has passed. A null manager, an empty
 * host name, or a list rejected by the '-' check gives an empty list. It reads the manager's
 * device info, cache, preferences, logger and executor, and works on its own mutable copy of the
 * cached list.
 */
package dns.serverhost;

import app.text.TextHelper;

import com.heytap.httpdns.serverHost.ServerHostInfo;
import com.obrenix.adengine.lk_sdk.b0;

import app.cache.CacheFactory;
import app.cache.Logger;
import core.env.DeviceInfo;
import core.model.CopyPoolListResults;
import app.util.TimeSource;

import dns.DnsStore.ServerHostRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import store.util.StringHelper;

public final class ServerHostLookup extends Lambda<List<? extends ServerHostInfo>> implements Function1<String, List<? extends ServerHostInfo>> {
    public final ServerHostManager cache;

    public ServerHostLookup(ServerHostManager cache) {
        super(1);
        this.cache = cache;
    }

    @Override
    public List<? extends ServerHostInfo> invoke(String hostname) {
        ServerHostManager cache = this.cache;
        List<ServerHostInfo> list;
        if (cache != null) {
            int i = 1;
            // Set to 1 for a null or empty host name. That skips all cache work and leads to the
            // empty list at the end.
            int isEmpty = hostname != null && hostname.length() != 0 ? 0 : 1;
            list = null;
            noResult: {
                if (isEmpty == 0) {
                    // A null carrier becomes an empty string before matching entries.
                    String carrier = StringHelper.nullToEmpty(((DeviceInfo) cache.deviceInfoLazy.getValue()).getCarrier());
                    // The cache key is the host name alone. The carrier is applied only
                    // afterwards, through isMatched.
                    List<ServerHostInfo> cached = CollectionsKt.toMutableList(((CacheFactory<ServerHostInfo>) cache.cacheLazy.getValue())
                            .withLoader(new ServerHostQuery(cache, hostname)).withKey(hostname).fetch());
                    CopyPoolListResults<ServerHostInfo> fullExpiringIp = new CopyPoolListResults<>();
                    ArrayList<ServerHostInfo> ips = (ArrayList<ServerHostInfo>) cached;
                    // When the cached list is empty, the holder keeps its constructed state and
                    // none of the sorting below runs.
                    if (!ips.isEmpty()) {
                        ArrayList<ServerHostInfo> freshList = new ArrayList<>();
                        ArrayList<ServerHostInfo> expiredList = new ArrayList<>();
                        ArrayList<ServerHostInfo> invalidList = new ArrayList<>();
                        for (ServerHostInfo info : ips) {
                            // Entries that do not match the host and carrier are skipped and put
                            // in none of the three lists.
                            if (info.isMatched$httpdns_release(hostname, carrier)) {
                                // Validity is checked before expiry, so an entry that is both
                                // invalid and expired counts only as invalid.
                                if (!info.isValid()) {
                                    invalidList.add(info);
                                    continue;
                                }
                                if (info.isExpired()) {
                                    expiredList.add(info);
                                    continue;
                                }
                                freshList.add(info);
                            }
                        }
                        for (ServerHostInfo info : invalidList) {
                            ips.remove(info);
                        }
                        // fall back to expired hosts when there are no fresh ones
                        boolean expired;
                        // Worked cases: with one fresh and one expired matching entry, items are
                        // [fresh] and expired is false. With only expired entries, items are those
                        // entries and expired is true. With no matching entries, items are empty
                        // and expired is true.
                        if (!freshList.isEmpty()) {
                            fullExpiringIp.items = freshList;
                            expired = false;
                        } else {
                            fullExpiringIp.items = expiredList;
                            expired = true;
                        }
                        fullExpiringIp.expired = expired;
                    }
                    Collection<ServerHostInfo> items = fullExpiringIp.items;
                    // Hosts are added to the registry only when the chosen items are not empty.
                    if ((items != null && !items.isEmpty() ? 0 : 1) == 0) {
                        Iterable<ServerHostInfo> hostSource = fullExpiringIp.items;
                        List<String> hosts;
                        if (hostSource != null) {
                            ArrayList<String> hostNames = new ArrayList<>(b0.p(hostSource, 10));
                            for (ServerHostInfo info : hostSource) {
                                hostNames.add(info.getHost());
                            }
                            // distinct keeps the first occurrence of each host in item order.
                            hosts = CollectionsKt.toList(CollectionsKt.distinct(hostNames));
                        } else {
                            hosts = null;
                        }
                        if (hosts != null) {
                            ServerHostRegistry.hosts.addAll(hosts);
                        }
                        Iterable<ServerHostInfo> schemeSource = fullExpiringIp.items;
                        ArrayList<String> presetHosts;
                        if (schemeSource != null) {
                            ArrayList<ServerHostInfo> nonHttps = new ArrayList<>();
                            for (ServerHostInfo info : schemeSource) {
                                // Entries whose scheme is exactly "https" are skipped. Every other
                                // entry adds its preset host.
                                if (!Intrinsics.areEqual("https", info.getScheme())) {
                                    nonHttps.add(info);
                                }
                            }
                            presetHosts = new ArrayList<>(b0.p(nonHttps, 10));
                            for (ServerHostInfo info : nonHttps) {
                                presetHosts.add(StringsKt.replace(info.getPresetHost(), "http://", "", false));
                            }
                        } else {
                            presetHosts = null;
                        }
                        if (presetHosts != null) {
                            ServerHostRegistry.hosts.addAll(presetHosts);
                        }
                    }
                    Logger.info(cache.getLogger(), "DnsServerHost.Manager",
                            TextHelper.concatToBuilder("get ip list ", hostname, " from cache:").append(fullExpiringIp.items).append(',').append(fullExpiringIp)
                            .toString(), null, null, 12);
                    useCache: {
                        // Fresh path: a non-empty list not marked expired is returned at once,
                        // without the expiry check below, unless a host contains '-'.
                        if (!fullExpiringIp.expired) {
                            Collection<ServerHostInfo> current = fullExpiringIp.items;
                            // i is 1 here, so this reads as a check that items are not empty.
                            if ((current != null && !current.isEmpty() ? 0 : i) == 0) {
                                Iterable<ServerHostInfo> candidates = fullExpiringIp.items;
                                if (candidates != null) {
                                    // a host containing '-' makes the cached list unusable
                                    Iterator<ServerHostInfo> iterator = candidates.iterator();
                                    // The loop stops at the first host containing '-'. Running out
                                    // of entries instead means the list can be used.
                                    do {
                                        if (!iterator.hasNext()) {
                                            break useCache;
                                        }
                                    } while (!StringsKt.contains(iterator.next().getHost(), "-", false));
                                    // Leaving noResult with list still null makes the method
                                    // return the empty list.
                                    break noResult;
                                }
                                break useCache;
                            }
                        }
                        // refresh in the background once the stored expiry time has passed
                        if (cache.getPreferences().getLong("server_host.expired_at" + hostname, 0L) < TimeSource.currentTimeMillis()) {
                            String currentCarrier = ((DeviceInfo) cache.deviceInfoLazy.getValue()).getCarrier();
                            // The refresh runs on the device resource executor and is not awaited,
                            // so this call returns what the cache already held. The refresh gets
                            // the raw carrier, which may be null, and not the emptied form used
                            // for matching.
                            cache.deviceResource.executor.execute(new ServerHostRefreshTask(cache, hostname, currentCarrier));
                        }
                        Collection<ServerHostInfo> current = fullExpiringIp.items;
                        // With no entries at all, the result is empty even though a refresh may
                        // have just been scheduled.
                        if (current == null || current.isEmpty()) {
                            break noResult;
                        }
                        // Expired entries go through the same '-' check as fresh ones before being
                        // returned.
                        if (fullExpiringIp.expired) {
                            Iterable<ServerHostInfo> candidates = fullExpiringIp.items;
                            if (candidates != null) {
                                Iterator<ServerHostInfo> iterator = candidates.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        break useCache;
                                    }
                                } while (!StringsKt.contains(iterator.next().getHost(), "-", false));
                                break noResult;
                            }
                        }
                    }
                    // Reached only when the chosen items passed the '-' check.
                    list = fullExpiringIp.items;
                }
            }
            if (list != null) {
                return list;
            }
        }
        // Used for a null manager, an empty host name or a rejected list.
        list = (List) EmptyList.INSTANCE;
        return list;
    }
}
