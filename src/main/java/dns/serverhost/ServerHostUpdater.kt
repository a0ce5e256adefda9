/*
 * Refreshes the list of HTTP DNS server hosts for one presetHost, as a Runnable. It calls
 * getHttpDnsServerList for the environment's region and reports success or failure to statHelper.
 * A successful body is parsed line by line into ServerHostInfo entries. Valid entries replace the
 * in-memory cache and the database rows for presetHost. The earliest expiry among them and the
 * stored hosts is then saved in prefs under server_host.expired_at plus presetHost. pendingHosts
 * keeps two runs for the same presetHost from overlapping.
 */
package dns.serverhost

import android.text.TextUtils
import app.net.callback.DeviceInfo
import app.net.callback.RequestHandler
import app.net.process.IpTypes
import app.text.nullToEmpty
import app.text.toIntOrZero
import app.util.TimeSource
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.a.c_2
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * 更新本地的Dns记录
 */
class ServerHostUpdater(
  private val manager: HttpDnsContext,
  private val presetHost: String,
  private val ipType: String?
) : Runnable {

  override fun run() {
    var ipType = this.ipType
    // This stops a second run for the same presetHost while one is in progress. The entry is
    // removed when run ends, also when it throws.
    if (!manager.pendingHosts.add(presetHost)) return
    try {
    val url =
      ServerUrlBuilder.baseUrl(manager.environment) +
          "/getHttpDnsServerList?region=${ manager.environment.region }"
    val request = c_2.a().a(url)
    request.a(3000, 3000, 3000)
    request.a("Connection", "Close")
    request.a("Accept-Security", "v2")
    request.a(
      "Package-Name",
      HeyCenter.getService(DeviceInfo::class.java)!!
        .packageName
    )
    request.a("TAP-GSLB-KEY", manager.deviceResource.getGslbKey())
    // A presetHost starting with "https:", in any letter case, adds the header forceHttps: 1.
    if (presetHost.startsWith("https:", true)) {
      request.a("forceHttps", "1")
    }
    manager.logger.info("DnsServerHost.Manager", "request host server. url:$url ,header:${ request.a() }")
    var portFromHeader: Int? = null
    val httpDnsResult =
      try {
        val req = request.b()
        val response =
          (HeyCenter.getService(RequestHandler::class.java) as RequestHandler)
            .doRequest(req)
        val gslbKey = response?.f()?.get("TAP-GSLB-KEY")
        // When ipType is AUTO, a non-empty TAP-GSLB-KEY from the reply replaces it. That value is
        // then stored with each entry and passed to the database.
        if (ipType == IpTypes.AUTO && !TextUtils.isEmpty(gslbKey)) ipType = gslbKey
        manager.deviceResource.updateGslbKey(gslbKey)
        // An integer httpdns_debug_port value later overrides every entry's port, but only outside
        // release environments.
        portFromHeader = response.f()["httpdns_debug_port"]
          ?.toIntOrNull()
        DnsResult.fromResponse(
          "DnsServerHost.Manager", url,
          response, true, manager.environment, manager.logger
        )
      } catch (e: Exception) {
        manager.logger.error("DnsServerHost.Client", "request server ip failed", e)
        DnsResult(success = false, message = e.toString())
      }

    when {
      httpDnsResult.success -> {
        val msg = httpDnsResult.message.nullToEmpty()
        val statHelper = manager.statHelper
        statHelper?.reportHttpDns(
          true, "/getHttpDnsServerList", "",
          manager.environment.region, manager.deviceResource.deviceInfo.region, manager.dnsConfig.isEnabled(), msg
        )
        val body = httpDnsResult.body
        if (!body.isNullOrEmpty()) {
          // Before parsing, the expiry key is set five minutes ahead (now + 300000 ms). A body
          // with no valid lines therefore still leaves an expiry recorded.
          val now = TimeSource.currentTimeMillis()
          // 更新请求过期时间
          manager.prefs
            .edit()
            .putLong("server_host.expired_at" + presetHost, now + 5 * 60 * 1000)
            .apply()
          val hostList = ArrayList<ServerHostInfo>()
          val lines = body.split("\\r?\\n".toRegex())
          var minExpiredAt = Long.MAX_VALUE
          for (line in lines) {
            // Each entry gets the possibly updated ipType, or an empty string when it is null.
            val ipType = ipType.nullToEmpty()
            val info =
              if (line.isEmpty()) {
                null
              } else {
                val split = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val minFieldCount = 3
                if (split.size < minFieldCount) {
                  null
                } else {
                  try {
                    val hostInfo = ServerHostInfo(presetHost, ipType)
                    hostInfo.host = split[0]
                    val ttl = split[1].toInt()
                    // A non-positive ttl, a non-numeric field or fewer than three fields drops
                    // only that line. The remaining lines are still parsed.
                    if (ttl <= 0) {
                      null
                    } else {
                      hostInfo.expiredAt = ttl * 1000 + TimeSource.currentTimeMillis()
                      hostInfo.scheme = if (split[  2].toInt() == 1) "https" else "http"
                      hostInfo.port = if (hostInfo.scheme == "https") 443 else 80
                      hostInfo.weight = 1
                      hostInfo
                    }
                  } catch (e: Throwable) {
                    null
                  }
                }
              }
            if (info == null || !info.isValid()) continue
            if (!manager.environment.isRelease && portFromHeader != null) {
              info.port = portFromHeader.toIntOrZero()
            }
            hostList.add(info)
            // minExpiredAt tracks the earliest expiry among the new entries.
            if (minExpiredAt > info.expiredAt!!) {
              minExpiredAt = info.expiredAt ?: 0
            }
          }
          // 插入或更新db
          if (hostList.isNotEmpty()) {
            // 更新内存中的地址
            val cache = manager.executorLazy.value.cache()
            // Cache and database change only when at least one line was valid. Otherwise the
            // earlier entries stay.
            cache.put(presetHost, hostList)
            // 更新数据库
            manager.databaseHelper.updateServerHostList(
              presetHost,
              hostList,
              ipType
            )
            // Hosts returned by queryServerHostList can lower minExpiredAt further, so the saved
            // expiry is the earliest across new and stored entries.
            val storedHosts =
              manager.databaseHelper.queryServerHostList()
            if (storedHosts != null) {
              for (hostInfo in storedHosts) {
                if (hostInfo.expiredAt!! < minExpiredAt) {
                  minExpiredAt = hostInfo.expiredAt!!
                }
              }
            }
            // This replaces the five-minute expiry written before parsing.
            if (minExpiredAt != Long.MAX_VALUE) {
              manager.prefs
                .edit()
                .putLong("server_host.expired_at" + presetHost, minExpiredAt)
                .apply()
            }
          }
        } else {
          manager.logger.warn("DnsServerHost.Manager", "updateServerHostThread success but body empty. msg:$msg")
        }
      }
      else -> {
        val msg = httpDnsResult.message.nullToEmpty()
        // On failure the result is reported with success false and logged. Cache, database and
        // prefs are left unchanged.
        manager.statHelper?.reportHttpDns(
          false, "/getHttpDnsServerList", "", manager.environment.region,
          manager.deviceResource.deviceInfo.region, manager.dnsConfig.isEnabled(), msg
        )
        manager.logger.error(
          "DnsServerHost.Manager",
                "updateServerHostThread failed. msg:${httpDnsResult.message.nullToEmpty()}"
        )
      }
    }
    } finally {
    manager.pendingHosts.remove(presetHost)
    }
  }
}
