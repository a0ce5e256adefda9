package com.heytap.okhttp.extension

import c.m.e_2
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.TapRequestHelper
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import java.net.UnknownHostException
import network.http.client.callback.LookupCallback
import app.text.TextHelper
import network.http.core.component.ConnectionReporter
import app.dns.ConnectionState

/**
 * Dns that routes lookups through HeyCenter when one is given, and otherwise passes them to the
 * wrapped delegate.
 */
class HeyDns
/**
 * @param heyCenter Nearx internal implementation
 * @param dns delegate dns, used when there is no [HeyCenter]
 */
constructor(private val heyCenter: HeyCenter?, private val dns: Dns) : Dns {
    // Holds per-request state set by prepareRequest, so one instance serves one lookup context at
    // a time.
    private var dnsType = 0
    private var port = 80
    private var hasTapConfig = false
    private var url = ""

    fun getDelegate(): Dns {
        return dns
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // With no HeyCenter the delegate answers directly, and dnsType is left unchanged.
        if (heyCenter == null) return dns.lookup(hostname)
        val dnsList =
            heyCenter.lookup(hostname, port, hasTapConfig, url, LookupCallback(this, hostname))
        val resultList = ArrayList<InetAddress>()
        // A null or empty result is logged and returns an empty list instead of throwing
        // UnknownHostException.
        if (dnsList == null || dnsList.isEmpty()) {
            heyCenter.getLogger().warn("DnsStub", "hey dns lookup is empty", null)
        } else {
            val resultIp = e_2.j(dnsList)
            // Takes dnsType from the entry e_2.j picks, or 0 when it returns null.
            dnsType = if (resultIp != null) resultIp.dnsType else 0
            for (real_ip_bean in dnsList) {
                val inetAddrList = real_ip_bean.inetAddressList
                // Entries with a null address list add nothing, so the result can still be empty.
                inetAddrList?.forEach {
                    resultList.add(it)
                }
            }
        }
        return resultList
    }


    fun getDnsType(): Int {
        return dnsType
    }

    /**
     * Reports the route used for a connection together with its result.
     *
     * @param route  connection Route information used by OkHttp
     * @param result OkHttp internal dns related information
     */
    fun reportRoute(route: Route, result: ConnectionState) {
        val url = route.address().url().toString()
        val socketAddress = route.socketAddress()
        val hostAddress = socketAddress.address?.hostAddress ?: ""
        val dnsType = route.dnsType
        heyCenter?.getComponent(ConnectionReporter::class.java)?.reportRoute(
            url,
            hostAddress,
            dnsType,
            result.isFresh,
            result.isCached,
            TextHelper.nullToEmpty(result.hostName)
        )
    }

    /**
     * @param port    port used for the lookup
     * @param request request that provides the url and the tap config, may be null
     */
    fun prepareRequest(port: Int, request: Request?) {
        this.port = port
        // Clears dnsType so a value from an earlier lookup does not carry over into this request.
        this.dnsType = 0
        // With a null request, url and hasTapConfig keep their previous values.
        if (request != null) {
            this.url = request.url.toString()
            this.hasTapConfig = TapRequestHelper.hasTapConfig(request)
        }
    }

    // Restores the same defaults as the field initializers: port 80, no tap config, empty url.
    fun reset() {
        this.dnsType = 0
        this.port = 80
        this.hasTapConfig = false
        this.url = ""
    }

    companion object {
        @JvmStatic
        fun wrapDns(dns: Dns, heyCenter: HeyCenter?): Dns {
            // Unwraps an existing HeyDns so repeated wrapping never nests, and the new HeyCenter
            // replaces the old one.
            return if (dns is HeyDns) {
                HeyDns(heyCenter, dns.getDelegate())
            } else {
                HeyDns(heyCenter, dns)
            }
        }
    }
}
