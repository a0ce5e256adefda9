/*
 * Post-processes a DNS answer: it first lets the rest of the chain resolve the host, then asks the
 * plugin's host recorder for that host's strategy name, reorders the returned IpInfo entries using
 * per-address weights from the same recorder, and runs each entry's address list through the
 * IpSortStrategy chosen for that name. Entries left with no addresses are dropped. The rebuilt
 * response carries the strategy and a weight of 100 when a strategy was found, or 120 when it was
 * empty or no entry survived.
 */
package obsalor;

import app.device.ids.DeviceIdHelper;
import app.cache.Logger;
import app.net.dns.DnsInterceptor;
import app.net.dns.chain.RealChain;
import net.rentarex.DnsRequest;
import net.rentarex.Response2;
import app.text.TextHelper;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StrategyInterceptor implements DnsInterceptor {
    public final String tag = "StrategyInterceptor";
    /**
     * Weight 120 marks a miss (empty strategy, no IPs, or nothing left after filtering); a found
     * strategy gets 100 instead.
     */
    public final int defaultStrategyWeight = 120;
    @Nullable
    public final Logger logger;
    @NotNull
    public final ObsaLorPlugin ipSwitcherCenter; //ip 策略插件

    @NotNull
    @Override
    public Response2 intercept(@NotNull Chain chain) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        DnsRequest request = ((RealChain) chain).request;
        // Downstream resolution runs before any strategy work, so this interceptor only reshapes
        // the answer the rest of the chain produced.
        Response2 response = ((RealChain) chain).proceed(request);

        //ip 策略插件 获取策略
        String strategy;
        String hostName = request.dnsIndex.hostName;
        ObsaLorPlugin plugin = ipSwitcherCenter;
        int strategyWeight = defaultStrategyWeight;

        Objects.requireNonNull(plugin);
        Intrinsics.checkNotNullParameter(hostName, "hostName");
        // Without a host recorder the strategy is "default", which sortStrategyFor() turns into pass-through.
        if (plugin.hostRecorder == null) {
            strategy = "default";
        } else {
            IpEventListener.HostStrategyConfig hostRecorder = plugin.hostRecorder;
            Intrinsics.checkNotNull(hostRecorder);
            strategy = hostRecorder.getStrategy(hostName, false);
        }

        // Any non-empty name counts as found and gets weight 100, even one sortStrategyFor does
        // not know, such as "foo", which still sorts as pass-through; only an empty name is
        // reported as strategy_unknown.
        boolean strategyEmpty = strategy.length() == 0;

        if (strategyEmpty) {
            strategyWeight = defaultStrategyWeight;
            StatReporter reporter = this.ipSwitcherCenter.statReporter;
            if (reporter != null) {
                reporter.report("strategy_unknown", new Pair<String, String>("host", request.dnsIndex.hostName), new Pair<String, String>("strategy", strategy));
            }
        } else {
            strategyWeight = 100;
        }

        Intrinsics.checkNotNullParameter(strategy, "strategy");
        final IpSortStrategy strategyType = sortStrategyFor(strategy);
        Logger logger = this.logger;
        if (logger != null) {
            StringBuilder sb = TextHelper.newBuilder("the strategy of host ").append(request.dnsIndex.hostName).append(" is ").append(strategy).append(' ');

            // At this point the test is true only for an empty strategy, since the IP-based falls
            // back to 120 happen further down.
            if (strategyWeight == defaultStrategyWeight) {
                sb.append(",strategy miss match");
            } else {
                sb.append(" ");
            }
            Logger.logWithDefaults(logger, this.tag, sb.toString(), null, null, 12);
        }

        final List<IpInfo> ips = response.getIps();
        // With no IPs the weight falls back to 120 and the copy loop below has nothing to process.
        if (ips.isEmpty()) {
            strategyWeight = this.defaultStrategyWeight;
            if (logger != null) {
                Logger.logWithDefaults(logger, this.tag, TextHelper.newBuilder("unavailable host:").append(request.dnsIndex.hostName).append(", cannot get any ip address").toString(), null, null, 12);
            }
        } else {
            if (logger != null) {
                Logger.logWithDefaults(logger, this.tag, TextHelper.concatList("before random weight: ", ips), null, null, 12);
            }

            // IpWeightFunction supplies a weight for each IP string, 0 when there is no recorder;
            // the log lines around the call record the order of ips before and after it.
            DeviceIdHelper.sortIpsByWeight(ips, new IpWeightFunction());

            if (logger != null) {
                Logger.logWithDefaults(logger, this.tag, "after random weight: " + ips, null, null, 12);
            }
        }

        ArrayList<IpInfo> list = new ArrayList<>();
        Iterator<IpInfo> it = ips.iterator();
        while (it.hasNext()) {
            IpInfo next = it.next();
            CopyOnWriteArrayList<InetAddress> inetAddressList = next.getInetAddressList();
            if (inetAddressList != null) {
                List<InetAddress> sort = strategyType.sort(inetAddressList);
                // An entry whose filtered list is empty is dropped; with ipv4_only, an entry
                // holding only IPv6 addresses disappears from the answer.
                if (!(sort == null || sort.isEmpty())) {
                    // The copy keeps the entry's host, DNS type, TTL, carrier, IP, port, weight,
                    // failure data and expiry, then takes its address list and current address
                    // from the sorted addresses.
                    IpInfo result = new IpInfo(next.getHost(), next.getDnsType(), next.getTtl(), next.getCarrier(), next.getIp(), next.getPort(), next.getWeight(), next.getDnUnitSet(), next.getFailCount(), next.getFailTime(), next.getFailMsg(), next.getExpire(), null, null, 0L, 28672, null);
                    result.setInetAddressList(new CopyOnWriteArrayList<>(sort));
                    result.setInetAddress((InetAddress) c.m.e_2.i(sort));
                    list.add(result);
                }
            }
        }

        List<IpInfo> ipList = c.m.e_2.C(list);
        // When every entry was dropped the weight falls back to 120 and strategy_missed is
        // reported with the host and strategy name.
        if (ipList.isEmpty()) {
            strategyWeight = this.defaultStrategyWeight;
            if (logger != null) {
                Logger.logWithDefaults(logger, this.tag, TextHelper.appendTwoStrings(TextHelper.newBuilder("unavailable host:"), request.dnsIndex.hostName, ", cannot get any ip address"), null, null, 12);
            }
            StatReporter statReporter = this.ipSwitcherCenter.statReporter;
            if (statReporter != null) {
                statReporter.report("strategy_missed", new Pair<String, String>("host", request.dnsIndex.hostName), new Pair<String, String>("strategy", strategy));
            }
        }

        Response2.Builder builder = response.toBuilder();
        builder.weight = strategyWeight;
        // The chosen sort strategy travels with the response alongside the computed weight.
        Intrinsics.checkNotNullParameter(strategyType, "code");
        builder.strategy = strategyType;
        builder.setIps(ipList);

        DnsRequest dnsRequest = builder.domainUnit;
        // A builder without a DNS request cannot form a response, so this fails with
        // IllegalStateException rather than returning a partial result.
        if (dnsRequest == null) {
            throw new IllegalStateException("domainUnit == null");
        }
        return new Response2(dnsRequest, builder.ttl, builder.expire, builder.carrier, builder.weight, builder.extra, builder.strategy, 3);
    }

    public StrategyInterceptor(@NotNull ObsaLorPlugin ipSwitcherCenter, @Nullable Logger logger) {
        Intrinsics.checkNotNullParameter(ipSwitcherCenter, "ipSwitcherCenter");
        this.ipSwitcherCenter = ipSwitcherCenter;
        this.logger = logger;
    }

    /**
     * Looks up one address's weight: an empty string or a missing host recorder gives 0, otherwise
     * the recorder's getIpWeight result is returned.
     */
    private final class IpWeightFunction extends Lambda<Integer> implements Function1<String, Integer> {

        IpWeightFunction() {
            super(1);
        }

        @Override
        public Integer invoke(String ip) {
            int strategyWeight = 0;
            Intrinsics.checkNotNullParameter(ip, "ip");
            ObsaLorPlugin plugin = ipSwitcherCenter;
            Objects.requireNonNull(plugin);
            Intrinsics.checkNotNullParameter(ip, "address");
            if (ip.length() == 0) {
                strategyWeight = 0;
            } else {
                IpEventListener.HostStrategyConfig hostRecorder = plugin.hostRecorder;
                strategyWeight = hostRecorder == null ? 0 : hostRecorder.getIpWeight(ip);
            }
            return strategyWeight;
        }
    }

    /**
     * Maps the four known names to sort strategies, returning a fresh instance on each call;
     * "default", the empty string and any other name fall through to pass-through.
     */
    private IpSortStrategy sortStrategyFor(String strategy) {
        switch (strategy) {
            case "ipv6_first":
                return new Ipv6FirstSort();
            case "ipv4_only":
                return new Ipv4OnlyFilter();
            case "ipv6_only":
                return new Ipv6OnlyFilter();
            case "ipv4_first":
                return new Ipv4FirstSort();
            default:
                return new PassThroughSort();
        }
    }
}
