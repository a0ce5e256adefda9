/*
 * Sends DNS queries to HTTP DNS servers, trying candidates until the request's predicate accepts a
 * result. resolve tries candidates in a fixed order: first weighted picks from the cached server
 * hosts, then the configured domain (the release or fallback query, by environment), then fallback
 * addresses that borrow the domain's scheme and send its host name as Host. Every attempt goes
 * through requestServer. It builds the URL and headers, sends through the interceptor or the
 * RequestHandler service, stores any returned TAP-GSLB-KEY, and wraps the reply or exception in a
 * DnsResult. If nothing is accepted, the last result kept is returned, which may be null.
 */
package dns.serverhost

import app.cache.Logger
import app.dns.AppEnvironment
import app.dns.DeviceResource
import app.net.callback.DeviceInfo
import app.net.callback.RequestHandler
import app.net.callback.UrlParser
import app.text.isValidIp
import app.text.nullToEmpty
import app.text.toIntOrZero
import app.trace.TraceInterceptor
import app.util.WeightedPicker
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.a.c_2
import com.heytap.nearx.taphttp.core.HeyCenter
import net.fenredex.UrlBuilder

/**
 * 请求 http dns 服务器
 *
 */
class HttpDnsResolver(
  private val env: AppEnvironment,
  private val logger: Logger?,
  private val client: TraceInterceptor?,
  private val hostContainer: ServerHostConfig,
  private val deviceResource: DeviceResource,
) {

  /**
   * 向指定HttpDns地址发送请求
   *
   * @param serverIpApi httpdns请求地址，如: http://203.0.113.10
   * @param requestHost 请求头中带上Host字段时使用的域名，可以为null
   * @param request 请求体
   */
  fun <RESULT> requestServer(
    serverIpApi: String, requestHost: String?,
    request: ServerHostRequestBuilder<RESULT>
  ): DnsResult {
    var result: DnsResult
    val url = StringBuilder(serverIpApi).append(request.path).toString()
    val urlBuilder = UrlBuilder(url)
    for ((key, value) in request.param) {
      if (key.isNullOrEmpty()) continue
      urlBuilder.addParam(key, value)
    }
    val newUrl = urlBuilder.build()
    val requestBuilder: c_2.a =
      c_2.a().a(newUrl)
    if (requestHost != null) {
      requestBuilder.a("Host", requestHost)
    }
    requestBuilder.a("Connection", "Close")
    requestBuilder.a("Accept-Security", "v2")
    requestBuilder.a(
      "Package-Name", HeyCenter.getService(DeviceInfo::class.java)!!
        .packageName
    )
    // Cacheable requests send the stored command versions for this server and the global one as
    // "host,global", for example "5,12", with 0 where none is stored. Other requests send the
    // stored GSLB key instead.
    if (request.cacheable) {
      requestBuilder.a(
        "TAP-GSLB", "${ deviceResource.prefs.getLong("gslb_cmd_ver_host_$serverIpApi", 0) },"
            + "${ deviceResource.prefs.getLong("gslb_cmd_ver_global", 0) }"
      )
    } else {
      requestBuilder.a("TAP-GSLB-KEY", deviceResource.getGslbKey())
    }
    // Request-specific headers are added after the fixed ones.
    for ((k, v) in request.header) {
      requestBuilder.a(k, v)
    }
    requestBuilder.a(2000, 2000, 2000)
    logger?.debug(
      "DnsServerHost.Client", "request dns server: ${ urlBuilder.build() } ,"
          + "header:${ requestBuilder.a() }, hostInHeader:$requestHost, fast:true", null
    )
    result = try {
      val httpRequest = requestBuilder.b()
      val requestHandler = HeyCenter.getService(RequestHandler::class.java) as RequestHandler
      // A response from the interceptor is used when it is non-null. Otherwise the request goes
      // straight to the RequestHandler service.
      val response = (client?.intercept(
        httpRequest, "GET", InterceptCallback(httpRequest, requestHandler)
      )) ?: requestHandler.doRequest(httpRequest)

      // Any TAP-GSLB-KEY in the reply is handed to deviceResource, which getGslbKey reads for
      // later non-cacheable requests.
      deviceResource.updateGslbKey(response?.f()?.get("TAP-GSLB-KEY"))
      DnsResult.fromResponse("DnsServerHost.Client", newUrl, response, request.secure, env, logger)
    } catch (e: Exception) {
      logger?.debug("DnsServerHost.Client", "dns server failed $e", null)
      DnsResult(success = false, message = e.toString())
    }
    return result
  }

  /**
   * 向服务器请求dns记录
   * @param request 请求内容
   * @return 返回解析IP的结果
   */
  fun <RESULT> resolve(request: ServerHostRequestBuilder<RESULT>): RESULT? {
    var result: RESULT? = null
    // serverIp = null 会走到域名
    val hostList =
      (
          (hostContainer.handler.getCache?.invoke(hostContainer.hostProvider.value)
            ?: arrayListOf()).toMutableList()
          )
    if (hostList.isNotEmpty()) {
      while (hostList.size > 0) {
        // 根据权重获取当前绑定域名的服务器，如无可用ip则取domain
        val host = WeightedPicker.pickWeighted(
          hostList
        )!! as ServerHostInfo
        // Removing the picked host stops it being picked again, and the loop ends once every
        // cached host has been tried.
        hostList.remove(host)
        val serverIpApi =
          when {
            // A null or empty host yields no URL, and that candidate is skipped.
            host.host?.length.toIntOrZero() == 0 -> null
            host.host.isValidIp() -> {
              val parse = HeyCenter.getService(UrlParser::class.java)
                ?.parse(
                  host.presetHost
                )
              // 针对是ip的服务器地址，做兼容端口指定
              if (parse != null && parse.port > 0) {
                host.port = parse.port
              }
              if (host.port == 0) {
                host.port = if (host.scheme == "https") 443 else 80
              }
              host.scheme + "://" + host.host + ":" + host.port to parse?.host.nullToEmpty()
            }
            else -> "${host.scheme}://${host.host}" to null
          }
        if (serverIpApi != null) {
          val dnsResult = requestServer(serverIpApi.first, serverIpApi.second, request)
          result = request.action?.invoke(dnsResult)
          // action turns the DnsResult into the caller's type and predicate decides whether to
          // accept it. A null action or predicate means nothing is accepted and the next candidate
          // is tried.
          if (request.predicate?.invoke(result) == true) {
            return result
          }
        }
      }
    }
    // 请求配置的域名
    val serverDomain =
      if (hostContainer.env.isRelease) {
        hostContainer.handler.query?.invoke()
      } else {
        hostContainer.handler.fallbackQuery?.invoke()
      }.nullToEmpty()
    if (serverDomain.isNotEmpty()) {
      logger?.debug(
        "DnsServerHost.Client",
        "get $serverDomain ip info is null and retry use domain ", null
      )
      val dnsResult = requestServer(serverDomain, null, request)
      result = request.action?.invoke(dnsResult)
      if (request.predicate?.invoke(result) == true) {
        return result
      }
    } else {
      // Without a configured domain, any result from the cached hosts is discarded.
      result = null
    }

    // 请求ip地址
    val hosts = hostContainer.handler.fallbackHosts?.invoke() ?: arrayListOf()
    if (hosts.isNotEmpty()) {
      for (host in hosts) {
        if (host != null && host.isNotEmpty()) {
          // Each fallback address takes its scheme and Host header from serverDomain. When
          // UrlParser returns null, that address is not tried.
          val parse = HeyCenter.getService(UrlParser::class.java)
            ?.parse(serverDomain)
          if (parse != null) {
            val serverIpApi =
              StringBuilder()
                .append(parse.scheme)
                .append("://")
                .append(host)
                .toString()
            val dnsResult = requestServer(
              serverIpApi, parse.host,
              request
            )
            result = request.action?.invoke(dnsResult)
            if (request.predicate?.invoke(result) == true) {
              return result
            }
          }
        }
      }
    }
    return result
  }
}
