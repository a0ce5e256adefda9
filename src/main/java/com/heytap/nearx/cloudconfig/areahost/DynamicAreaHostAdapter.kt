/*
 * Adapts cloud-config query results that pair a country code with a host, putting in a spliced
 * regional host when no host is known. adapt reads the query's default value and tag map, then
 * either builds a fallback when nothing matched or, for each QueryResult item with a country code
 * but no host, puts the first spliced entry in its place. It then hands the list to the superclass
 * adapt. resolveFallbackHost checks the network and the areaHost tag, inserts the lowercased
 * country code after the host's first label, and keeps the new host only if DNS resolves it. The
 * companion factory builds an adapter only for return types whose entity is QueryResult, either
 * directly, in a List, or inside a Completable.
 */
package com.heytap.nearx.cloudconfig.areahost

import android.net.Uri
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.QueryResult
import com.heytap.nearx.cloudconfig.adapter.RequestInvoker
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Completable
import com.heytap.nearx.cloudconfig.util.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress
import java.util.Locale

class DynamicAreaHostAdapter<T : Any, R : Any>(
    cloudConfig: CloudConfig,
    returnType: Type,
    entityType: Type,
    isWrapped: Boolean
) : QueryCallAdapter<T, R>(cloudConfig, returnType, entityType, isWrapped) {

    private val cloudConfig = cloudConfig
    private val logger = cloudConfig.logger()

    private val hostPattern = "((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?".toRegex()
    private val addressPattern = "[0-9a-zA-Z]([-.\\\\w]*[0-9a-zA-Z])*".toRegex()

    override fun <ResultT, ReturnT> adapt(queryParams: QueryParams, value: List<ResultT>?): ReturnT? {
        val config = queryParams.defaultValue()
        val tags = queryParams.queryMap()
        val code = tags["config_code"]?.toString().orEmpty()
        val countryCode = tags["countryCode"]?.toString()
        val otherAreaHost = tags["areaHost"]?.toString()
        // Only the default's country is used; when the default value is not a QueryResult, the
        // fallback country is an empty string.
        val (defaultCountryCode, _) = (config as? QueryResult)?.let {
            it.country().orEmpty() to it.host()
        } ?: "" to ""
        val newValue = when {
            value.isNullOrEmpty() -> {
                logMessage("\u2460>> 未查询到匹配的国家码和对应域名", code)
                // A countryCode tag takes priority over the default's country.
                resolveFallbackHost(code, countryCode ?: defaultCountryCode, otherAreaHost)
            }
            else -> {
                value.map {
                    if (it is QueryResult) {
                        // Each QueryResult item is marked with degrade type 1, while entries
                        // spliced by resolveFallbackHost carry 2.
                        it.setDegradeType(1)
                        val fallbackHost = it.host()
                        if (fallbackHost.isNullOrEmpty() && it.countryCode().isNotEmpty()) {
                            // When splicing fails, resolveFallbackHost returns an empty list, so
                            // firstOrNull gives null and the item becomes null rather than staying
                            // as the original; the item's extra() goes in as the last argument.
                            return@map resolveFallbackHost(code, it.countryCode(), otherAreaHost, it.extra())?.firstOrNull()
                        }
                    }
                    return@map it as? T
                }.also {
                    logMessage(
                        "\u2460>> 查询匹配的国家码和对应域名为： " + value, code
                    )
                }
            }
        }
        return super.adapt(queryParams, newValue)
    }

    /**
     * Inserts the country code after the first label of the host and, if the spliced
     * host resolves, returns an entry pointing at it.
     */
    private fun resolveFallbackHost(
        logTag: String,
        fallbackCountryCode: String,
        otherAreaHost: String?,
        countryCode: String = ""
    ): List<T?>? {
        val message: String
        // The network check comes first, so no DNS lookup is attempted while offline.
        if (!cloudConfig.isNetworkAvailable()) {
            message = "\u2461>> 降级拼接域名失败，无可用网络"
        } else if (otherAreaHost.isNullOrEmpty() || !otherAreaHost.contains(hostPattern)) {
            message = "\u2461>> 降级拼接域名失败，未知的域名: " + otherAreaHost
        } else {
            // The match skips a scheme and stops before a port, so only the host is spliced.
            val matchData = addressPattern.find(otherAreaHost.substringAfter("://"))
            // If neither the regex nor Uri yields a host, this returns null without logging,
            // unlike the empty list on the other failure paths.
            val host = matchData?.groupValues?.get(0) ?: Uri.parse(otherAreaHost).host ?: return null
            val newHostSplits = host.split('.')
            // split always returns at least one element, so index 0 exists even for a host with no
            // dots.
            val regionPrefix = newHostSplits[0]
            // Only the leading first label is swapped; e.g. "api.example.com" with code "IN"
            // becomes "api-in.example.com".
            val newHost = host.replaceFirst(regionPrefix, regionPrefix + "-" + fallbackCountryCode.lowercase(Locale.ROOT))
            val address = try {
                // This is a blocking DNS lookup, and any exception it throws is treated as "no
                // addresses".
                InetAddress.getAllByName(newHost)
            } catch (e: Exception) {
                emptyArray<InetAddress>()
            }
            if (address.isNotEmpty()) {
                logMessage("\u2461>> 使用域名降级策略, 尝试拼接域名: " + newHost, logTag)
                return listOf(
                    QueryResult(
                        fallbackCountryCode,
                        otherAreaHost.replaceFirst(host, newHost),
                        fallbackCountryCode, countryCode, 2
                    ) as T
                )
            }
            message = "\u2461>> 降级拼接域名失败，未知的域名: " + newHost
        }
        logMessage(message, logTag)
        // An empty list, as opposed to null, marks a splice that failed after the reason was
        // logged.
        return emptyList<T?>()
    }

    private fun logMessage(message: String, logTag: String) {
        // The config code in the tag lets log lines be matched to their query.
        logger.log("DynamicAreaHost[$logTag]", message)
    }

    companion object {

        val factory: RequestInvoker.Factory = object : RequestInvoker.Factory() {
            override fun create(
                returnType: Type,
                annotations: Array<Annotation>,
                cloudConfig: CloudConfig
            ): RequestInvoker<*, *>? {
                var result: DynamicAreaHostAdapter<Any, Any>? = null
                val requestType = Types.getRawType(returnType)
                val callbackType = returnType.entityTypeOf(requestType)
                if (callbackType == QueryResult::class.java) {
                    // For a bare or List return type, the raw return class is passed as the entity
                    // type and isWrapped is false.
                    result = DynamicAreaHostAdapter(cloudConfig, returnType, requestType, false)
                } else if (returnType is ParameterizedType) {
                    val wrappedType =
                        Types.getParameterUpperBound(0, returnType)
                    val rawType = Types.getRawType(wrappedType)
                    // Only Completable wrappers are accepted; its type argument is unwrapped once
                    // more if it is itself a List.
                    if (requestType == Completable::class.java) {
                        val wrappedEntityType = wrappedType.entityTypeOf(rawType)
                        if (wrappedEntityType == QueryResult::class.java) {
                            result = DynamicAreaHostAdapter(
                                cloudConfig,
                                returnType,
                                rawType,
                                true
                            )
                        }
                    }
                }
                // Stays null when the return type matches none of the accepted shapes.
                return result
            }

            fun Type.entityTypeOf(requestType: Type): Type {
                // For List, the element type is taken from the first type argument; any other
                // class is its own entity type.
                return if (requestType == List::class.java) {
                    Types.getRawType(
                        Types.getParameterUpperBound(
                            0,
                            this as ParameterizedType
                        )
                    )
                } else {
                    requestType
                }
            }
        }
    }
}
