/*
 * Tags each DNS request before passing it down the interceptor chain. A per-host preference can
 * force local resolution; otherwise WhiteDnsLogic decides whether the host is on the whitelist.
 * The result is stored as a request attribute rather than changing the flow, so later interceptors
 * read the flags. The whitelist check can start a whitelist fetch as a side effect.
 */
package dns.whitelist;

import app.cache.Logger;
import app.net.cache.interceptor.Interceptor;
import app.net.cache.interceptor.RealChain;
import app.net.cache.interceptor.chain.Chain;
import net.rentarex.DnsRequest;
import app.net.cache.request.DnsResponse;
import app.text.TextHelper;

import java.net.UnknownHostException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class DomainWhiteInterceptor implements Interceptor {

    //日志回调
    public final Logger logger;

    @NotNull
    public final WhiteDnsLogic whiteDnsLogic;

    @Override
    @NotNull
    public DnsResponse intercept(@NotNull Chain chain) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        RealChain realChain = (RealChain) chain;
        DnsRequest request = realChain.request;
        String host = request.dnsIndex.host;
        // 是否强制使用本地解析
        WhiteDnsLogic whiteDnsLogic = this.whiteDnsLogic;
        Objects.requireNonNull(whiteDnsLogic);
        Intrinsics.checkNotNullParameter(host, "host");
        // The preference key is built per host, so host "a.com" reads
        // "gslb_force_local_dns_a.com". A missing key counts as false, which makes the whitelist
        // check the default path.
        boolean forceLocal = whiteDnsLogic.deviceResource.sharedPreferences.getBoolean("gslb_force_local_dns_" + host, false);
        if (forceLocal) {
            // Only the forced-local flag is set on this path. The whitelist is not consulted, and
            // CODE_HOST_NOT_IN_WHITE_LIST is never put.
            request.attributes.put("CODE_FORCE_LOCAL", Boolean.valueOf(forceLocal));
            Logger logger = this.logger;
            if (logger != null) {
                logger.f("DomainWhiteInterceptor", TextHelper.concat("force local dns :", host), null);
            }
        } else {
            // 是否在白名单中
            boolean inWhiteList = this.whiteDnsLogic.isHostInWhiteList(host);
            // The stored value is the opposite of what isHostInWhiteList returned.
            request.attributes.put("CODE_HOST_NOT_IN_WHITE_LIST", Boolean.valueOf(!inWhiteList));
            if (!inWhiteList) {
                Logger logger = this.logger;
                if (logger != null) {
                    logger.f("DomainWhiteInterceptor", ":" + host + " not in white list", null);
                }
            }
        }
        // Both branches fall through to here, so tagging never blocks or short-circuits a request.
        return realChain.proceed(request);
    }

    public DomainWhiteInterceptor( @NotNull WhiteDnsLogic whiteDnsLogic, @Nullable Logger logger) {
        Intrinsics.checkNotNullParameter(whiteDnsLogic, "whiteDnsLogic");
        this.whiteDnsLogic = whiteDnsLogic;
        this.logger = logger;
    }
}
