/*
 * Maps a config service interface to the config code it is fetched under, and pairs that code with
 * version -1 in every case.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.adapter.CodeResolver
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.TraceConfigService
import com.heytap.nearx.tap.GslbService
import com.heytap.nearx.tap.RetryUrlService
import network.http.ip.strategy.IpStrategyService
import network.http.trace.AppTraceConfig

/** @param service service interface class
 * @return pair of the service's config code and version (always -1)
 */
class ServiceCodeResolver(private val ipv6Config: IPv6Config,private val domainConfig: AppTraceConfig) : CodeResolver {

    override fun resolveService(service: Class<*>): Pair<String, Int> {
        // Matching is by exact class, so a subclass or an unknown service gets the empty-string
        // code. The IPv6 and trace codes come from the injected configs; the others are fixed
        // strings.
        return when (service) {
            IpStrategyService::class.java -> Pair(ipv6Config.getIpv6ConfigCode(), -1)
            TraceConfigService::class.java -> Pair(domainConfig.domainCode, -1)
            RetryUrlService::class.java -> Pair("RetryUrl", -1)
            GslbService::class.java -> Pair("GSLB", -1)
            else -> Pair("", -1)
        }

    }
}
