/*
 * Resolves a request's host as one step of a DNS interceptor chain, either answering with its own
 * IP list or passing the request on unchanged. A request flagged CODE_FORCE_LOCAL, or one the
 * optional ExtDnsCallback picks for external DNS, goes straight to realChain.proceed. Otherwise, a
 * whitelisted host with domainUnitEnable set is served from DnsUnionLogic's cache-and-refresh
 * logic. Any other host is served by AllnetHttpDnsLogic when allnetHttpDnsEnable is set. A
 * non-empty result is returned in a Response2, and an empty one falls back to proceed.
 */
package app.dns

import app.cache.Logger
import app.dns.logic.AllnetHttpDnsLogic
import app.dns.logic.ExtDnsCallback
import app.net.dns.ExternalInterceptor
import app.net.dns.DnsInterceptor
import app.net.dns.RealChain
import net.rentarex.Response2
import okhttp3.httpdns.IpInfo
import java.net.UnknownHostException

/**
 * 接管系统DNS
 */
class DnsCombineInterceptor(
    val dnsCombineLogic: DnsUnionLogic,
    val logger: Logger?,
    val domainUnitEnable: Boolean, //是否走域名单元
    val allnetHttpDnsEnable: Boolean, //是否开启追底DNS
    val localDnsResolver: ExtDnsCallback?,
) : ExternalInterceptor {

    @Throws(UnknownHostException::class)
    override fun intercept(chain: DnsInterceptor.Chain): Response2 {
        // The cast assumes the chain passed here is a RealChain; any other chain type throws
        // ClassCastException.
        val realChain = chain as RealChain
        val request = realChain.request
        // code_force_local 表示是否强制使用本地dns
        val codeForceLocal = request.getBoolean("CODE_FORCE_LOCAL", false)

        val portIpInfos: MutableList<IpInfo> = mutableListOf()
        if (codeForceLocal) {
            logger?.info("DnsCombineInterceptor", "domain force local dns")
            //强制使用本地dns时此处跳过，后续不拦截，交给本地dns解析
            return realChain.proceed(request)
        }
        //设置了外部 DNS 回调时由回调结果决定，未设置时不跳过
        if (
            localDnsResolver?.shouldUseExtDns(
                this.dnsCombineLogic.deviceResource.context,
                request.dnsIndex.host,
                request.dnsIndex.port,
                request.http2Url
            ) ?: false
        ) {
            logger?.info("DnsCombineInterceptor", "domain force local dns")
            //此处跳过，后续不拦截，交给本地dns解析
            return realChain.proceed(request)
        }

        // The domain-unit path needs both domainUnitEnable and a host in the whitelist (a host with
        // no flag counts as outside it). Without both, the allnet lookup runs if it is enabled.
        val codeUnitBlock = request.getBoolean("CODE_HOST_NOT_IN_WHITE_LIST", true)

        //处理的主逻辑
        if (domainUnitEnable && !codeUnitBlock) {
            logger?.info(
                "DnsCombineInterceptor",
                "enter domain unit and ipList"
            )
            val dnsIndex = request.dnsIndex
            val unitLogger = dnsCombineLogic.logger
            val cachedUnitSet = dnsCombineLogic.getDnUnitSet(dnsIndex.host)
            // On a cache hit, the first element of buildIpListResult decides what follows. Flag 1
            // means nothing usable is cached, so a blocking refresh runs and the list is rebuilt.
            // Flag 2 means only expired entries matched: they are still returned, while a
            // background refresh runs asyncAction first.
            val (domainUnitSet, simpleIpList) = if (cachedUnitSet != null) {
                unitLogger.info(
                    "DnsUnionLogic",
                    "dns unit cache hit $dnsCombineLogic for ${dnsIndex.host}, start lookup from cache"
                )
                val (refreshTimes, cachedIpList, asyncAction) =
                    dnsCombineLogic.buildIpListResult(dnsIndex, cachedUnitSet)
                var ipList = cachedIpList
                if (refreshTimes == 1) {
                    // 缓存未命中，同步刷新后重新获取
                    unitLogger.debug("DnsUnionLogic", "ip list refresh now")
                    // Arguments are delay=false, runSync=true and refreshSet=true, so this blocks
                    // on the server request. The exception is when the same host key is already
                    // pending, in which case it returns at once.
                    dnsCombineLogic.refreshHost(dnsIndex.host, false, true, true)
                    ipList = dnsCombineLogic.buildIpListResult(dnsIndex, cachedUnitSet).second
                } else if (refreshTimes == 2) {
                    // 命中的 ip 均已过期，异步刷新
                    unitLogger.debug("DnsUnionLogic", "ip list async refresh")
                    // With delay=true, the request runs on the device executor after a one-second
                    // sleep, so this call does not wait for it.
                    dnsCombineLogic.refreshHost(dnsIndex.host, true, false, false, asyncAction)
                }
                Pair<String?, List<IpInfo>?>(cachedUnitSet, ipList)
            } else {
                // With no cached unit set, the fetch runs synchronously and the set is then read
                // back. If the server gave none, the empty string makes buildIpListResult skip set
                // matching.
                dnsCombineLogic.refreshHost(dnsIndex.host, false, true, true)
                unitLogger.info("DnsUnionLogic", "pull dns unit and ip list sync")
                val unitSet = dnsCombineLogic.getDnUnitSet(dnsIndex.host) ?: ""
                Pair<String?, List<IpInfo>?>(unitSet, dnsCombineLogic.buildIpListResult(dnsIndex, unitSet).second)
            }
            portIpInfos.addAll(simpleIpList ?: emptyList())
            if (domainUnitSet != null) {
                request.attributes["DOMAIN_UNIT_SET"] = domainUnitSet
            }
        } else if (allnetHttpDnsEnable) {
            logger?.info("DnsCombineInterceptor", "dns unit ignore,for not in white list")
            // The last argument is true only on a first attempt, not on an HTTP retry.
            AllnetHttpDnsLogic.baseLookupWithRelease(request.dnsIndex.host, request.http2Url, !request.isHttpRetry)
                ?.let { portIpInfos.addAll(it) }
        } else {
            logger?.info(
                "DnsCombineInterceptor",
                "dns unit ignore,for not in white list and allnetHttpDnsEnable false"
            )
        }
        // An empty result from any branch means there is no answer here, so the request continues
        // down the chain as if it had not been intercepted.
        if (portIpInfos.isNullOrEmpty()) {
            return realChain.proceed(request)
        }
        return Response2(request = realChain.request, ipList = portIpInfos)
    }

}
