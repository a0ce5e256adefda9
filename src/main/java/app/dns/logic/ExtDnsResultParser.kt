/*
 * Turns an HTTP DNS reply into IpInfo entries for one host. A null or failed DnsResult gives an
 * empty list. Otherwise the JSON body is read into an AllnetDnsSub.ExtDnsResult, and its list is
 * returned only when ret is 200. Any parse error, including a non-positive ttl, sets ret to -1 and
 * logs the partial result, so callers get an empty list instead of an exception.
 */
package app.dns.logic

import dns.serverhost.DnsResult
import okhttp3.httpdns.IpInfo
import org.json.JSONObject

internal class ExtDnsResultParser(
    private val resolver: AllnetDnsSub,
    private val host: String,
) : (DnsResult?) -> List<IpInfo> {

    override fun invoke(result: DnsResult?): List<IpInfo> {
        if (result == null || !result.success) return emptyList()

        val res = AllnetDnsSub.ExtDnsResult()
        val body = result.body
        if (body.isNullOrEmpty()) {
            res.msg = "empty body"
        } else {
            try {
                val json = JSONObject(body)
                res.ret = json.getInt("ret")
                res.version = json.getInt("version")
                if (json.has("errmsg")) {
                    res.msg = json.getString("errmsg")
                }
                if (json.has("result")) {
                    val value = json.getJSONObject("result")
                    val ttl = value.getInt("ttl")
                    // A ttl of 0 or less is treated as a parse failure. Throwing here reaches the
                    // catch, which sets ret to -1, so the reply yields no addresses even if ret
                    // was 200.
                    if (ttl <= 0) throw IllegalArgumentException("Error: ttl <= 0")
                    val ips = if (value.has("ip")) value.getString("ip") else null
                    if (!ips.isNullOrEmpty() && host.isNotEmpty()) {
                        // The ip field is a comma-separated string. For example, "a,b," splits
                        // into "a", "b" and "", and the trailing empty piece is dropped. Empty
                        // pieces in the middle are skipped by the isNotEmpty check below. Every
                        // address shares the same ttl and regionCode.
                        for (ip in ips.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                            val info =
                                IpInfo(
                                    host,
                                    2,
                                    ttl.toLong(),
                                    resolver.deviceInfo.value.regionCode,
                                    ip,
                                )
                            // 过滤无效ip
                            if (ip.isNotEmpty() && !info.isExpire()) {
                                res.list.add(info)
                            }
                        }
                    }
                    if (value.has("white")) res.white = value.getBoolean("white")
                    if (value.has("black")) res.black = value.getBoolean("black")
                    if (value.has("ecFilter")) {
                        res.ecFilter = value.getBoolean("ecFilter")
                    }
                }
            } catch (e: Throwable) {
                res.ret = -1
                res.msg = e.message
                resolver.logger.debug("AllnetDnsSub",
                        "parse ext dns data $res")
            }
        }
        // Only a ret of 200 returns the collected addresses. The white, black and ecFilter values
        // are parsed but not part of what is returned.
        return if (res.ret == 200) res.list else emptyList()
    }
}
