/*
 * Answers a DNS request from the rest of the interceptor chain when that returns addresses with
 * code 100, otherwise from a local lookup function. The fallback copies each looked-up address
 * onto the requested host and returns the list with code 101, logging each step when a logger is
 * set.
 */
package app.net.dns;

import app.cache.Logger;
import net.rentarex.DnsRequest;
import net.rentarex.Response2;

import app.text.TextHelper;

import com.obrenix.adengine.lk_sdk.CollectionUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.functions.Function1;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RealDnsInterceptor implements DnsInterceptor {

    /**
     * Local resolver, called with the requested host string; its entries become the fallback
     * response list.
     */
    @NotNull
    public final Function1<String, List<IpInfo>> Lookup;

    @Nullable
    public final Logger logger;

    /**
     * Fallback path for intercept; a null logger only skips logging, the lookup still runs.
     */
    public final Response2 lookupDefault(DnsRequest request) {
        Logger currentLogger = logger;

        String tag = "RealDnsInterceptor";

        StringBuilder message = TextHelper.newBuilder("start use default local dns lookup ").append(request.dnsIndex.scheme);

        if (currentLogger != null) {

            currentLogger.log(tag, message.toString(), null);

        }

        Iterable<IpInfo> lookupResult = Lookup.invoke(request.dnsIndex.scheme);
        Collection<IpInfo> ipInfos = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(lookupResult, 10));
        for (IpInfo info : lookupResult) {
            // copy each resolved entry onto the requested host
            IpInfo copy = new IpInfo(request.dnsIndex.scheme, 0, 0L, null, info.getIp(), 0, 0, null, 0, 0L, null, 0L, null, null, 0L, 32748, null);
            // Address objects come from the looked-up entry, so each copy resolves to the same
            // addresses under the requested host.
            copy.setInetAddress(info.getInetAddress());
            copy.setInetAddressList(info.getInetAddressList());
            Logger entryLogger = this.logger;
            if (entryLogger != null) {
                entryLogger.log(tag,
                        TextHelper.newBuilder("use default local dns lookup ").append(copy.getHost()).append(':').append(copy)
                        .toString(), null);
            }
            ipInfos.add(copy);
        }
        List<IpInfo> list = c.m.e_2.C(ipInfos);

        // Code 101 tells this fallback result apart from the code 100 chain result.
        return new Response2(request, null, null, list, 101, "", null, 1);
    }

    @Override
    @NotNull
    public Response2 intercept(@NotNull Chain chain) throws UnknownHostException {
        RealChain realChain = (RealChain) chain;

        DnsRequest request = realChain.request;

        // When index equals the interceptor count, the chain is not proceeded and the fallback
        // runs directly.
        if (realChain.index != realChain.interceptors.size()) {
            Response2 response = realChain.proceed(request);
            Collection<?> addresses = response.inetAddressList;
            // Accepted only with a non-empty address list, code 100 and a non-null result; for
            // example, code 100 with an empty list falls through to lookupDefault.
            if (addresses != null && !addresses.isEmpty() && response.code == 100 && response.result != null) {
                Response2.Builder builder = response.newBuilder();
                builder.code = 100;
                return builder.build();
            }
        }
        return lookupDefault(request);
    }

    public RealDnsInterceptor(@NotNull Function1<? super String, ? extends List<IpInfo>> lookup, @Nullable Logger logger) {

        // The cast through the raw type stores the wildcard-typed function; it is only invoked
        // with a String.
        Lookup = (Function1<String, List<IpInfo>>) (Function1) lookup;
        this.logger = logger;
    }
}
