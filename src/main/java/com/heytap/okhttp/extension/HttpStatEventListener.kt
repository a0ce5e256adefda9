/*
 * Wraps a call's lifecycle events: each callback is passed on to an optional wrapped listener, an
 * optional `EventListener2` and a `QuicListener`, then timing and statistics are recorded.
 * Timestamps from `SystemClock.uptimeMillis()` are written into the per-call timing record kept by
 * `CallTracker`. Their differences become durations held in this listener's fields and copied onto
 * a `CallStat`. `callStart` creates that `CallStat` through `statHelper` and attaches it to the
 * call, and later events find it through `getStat`; if there is none, they only forward and
 * timestamp. Results go to `statHelper` from `connectionAcquired`, `connectFailed`,
 * `responseHeadersEnd`, `callFailed` and `callEnd`, and `newSteam` closes one attempt and starts
 * the next.
 */
package com.heytap.okhttp.extension

import android.os.SystemClock
import app.cache.EventType
import app.common.base.event.EventListener2
import app.common.base.event.RequestCall
import app.common.base.model.ConnType
import app.common.net.wrapper.CallWrapper
import app.common.util.ext.nullToEmpty
import app.common.util.ext.toIntOrZero
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.CallTracker
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.tap.QuicListener
import com.heytap.nearx.tap.ReportManager
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Listener 回调代理类
 */
internal class HttpStatEventListener(
        private val delegate: EventListener?,
        private val eventCallback: EventListener2?,
        private val statHelper: HttpStatHelper?
) : EventListener() {

    /**
     * Per-attempt phase durations in milliseconds. `recordTimes` appends them to the `httpStat`
     * lists and `resetStat` zeroes them, so between those calls each holds the latest measurement
     * of its phase.
     */
    private var dnsDuration: Long = 0
    private var connectDuration: Long = 0
    private var tlsDuration: Long = 0
    private var requestDuration: Long = 0
    private var responseHeaderDuration: Long = 0

    /**
     * Collects a repeated measurement of a phase within one attempt, from the dns, connect and tls
     * branches. `connectionAcquired` and `connectFailed` append it as a string to
     * `httpStat.extraTimes` and then reset it.
     */
    private var extraTime = ExtraTime()

    /**
     * Built only when a `statHelper` is present; otherwise every `quicListener?.` forward in this
     * class is skipped.
     */
    private val quicListener: QuicListener? = statHelper?.let {
        QuicListener(it)
    }

    /**
     * Prepares the stat for a new attempt. `quicStartTime` restarts at the current uptime, and
     * `protocol` is cleared so `isQuic` returns false until `connectionAcquired` sets it again.
     */
    private fun resetStat(stat: CallStat) {
        dnsDuration = 0L
        connectDuration = 0L
        tlsDuration = 0L
        requestDuration = 0L
        responseHeaderDuration = 0L
        extraTime.reset()
        stat.commonStat.protocol = ""
        stat.quicStat.quicStartTime = SystemClock.uptimeMillis()
        stat.quicStat.quicDnsTime = 0L
        stat.quicStat.quicConnectTime = 0L
        stat.quicStat.quicHeaderTime = 0L
        stat.quicStat.quicErrorMessage.clear()
    }

    /**
     * Entry point for a call: only here is a `CallStat` created and attached, so when `statHelper`
     * is null every later `getStat()` block does nothing.
     */
    override fun callStart(call: Call) {
        super.callStart(call)
        delegate?.callStart(call)
        eventCallback?.onEvent(EventType.CALL_START, call.wrapCall())
        quicListener?.callStart(call)
        CallTracker.getTiming(call)?.callStart = SystemClock.uptimeMillis()
        val url = call.request().url
        // The stat is opened under the request's host, encoded path and network type.
        val callStat = statHelper?.callStart(
                url.host(), url.encodedPath(), call.request().networkType()
        )
        if (callStat != null) {
            attachStat(call, callStat)
        }
    }


    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        delegate?.dnsStart(call, domainName)
        eventCallback?.onEvent(EventType.DNS_START, call.wrapCall(), domainName)
        quicListener?.dnsStart(call, domainName)
        CallTracker.getTiming(call)?.dnsStart = SystemClock.uptimeMillis()
        // Records the name being resolved; `connectionAcquired` may later overwrite it with the
        // connected address's host name.
        call.getStat()?.apply {
            quicStat.quicDomain = domainName
        }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        delegate?.dnsEnd(call, domainName, inetAddressList)
        eventCallback?.onEvent(EventType.DNS_END, call.wrapCall(), domainName, inetAddressList)
        quicListener?.dnsEnd(call, domainName, inetAddressList)
        CallTracker.getTiming(call)?.dnsEnd = SystemClock.uptimeMillis()
        call.getStat()?.apply {
            CallTracker.getTiming(call)?.let { record ->
                val duration = (record.dnsEnd - record.dnsStart)
                // A non-zero `dnsDuration` means DNS already ran in this attempt, so the new value
                // also goes to `extraTime`. Example: a first lookup of 40 ms sets `dnsDuration` to
                // 40; a second of 15 ms sets `extraTime.dns` to 15 and `dnsDuration` to 15.
                // `resetStat` is what returns it to zero.
                if (dnsDuration > 0) {
                    extraTime.dns = duration
                }
                dnsDuration = duration
                quicStat.quicDnsTime = duration
            }
        }
    }

    /**
     * Not an override: it takes an extra `i` that only `quicListener` receives. A plain object
     * stands in for a null handshake in the callback. The TLS duration pairs this end timestamp
     * with the one set in `secureConnectStart`, following the same repeat rule as DNS.
     */
    fun onSecureConnectEnd(call: Call, handshake: Handshake?, i: Int?) {
        super.secureConnectEnd(call, handshake)
        delegate?.secureConnectEnd(call, handshake)
        eventCallback?.onEvent(
            EventType.SECURE_CONNECT_END,
            call.wrapCall(),
            handshake ?: Any(),
            call.request().url.toString()
        )
        quicListener?.secureConnectEnd(call, handshake, i)
        CallTracker.getTiming(call)?.secureConnectEnd = SystemClock.uptimeMillis()
        if (call.getStat() != null) {
            CallTracker.getTiming(call)?.let {
                val duration = it.secureConnectEnd - it.secureConnectStart
                if (tlsDuration > 0) {
                    extraTime.tls = duration
                }
                tlsDuration = duration
            }
        }
    }

    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        delegate?.secureConnectStart(call)
        eventCallback?.onEvent(EventType.SECURE_CONNECT_START, call.wrapCall())
        quicListener?.secureConnectStart(call)
        CallTracker.getTiming(call)?.secureConnectStart = SystemClock.uptimeMillis()
    }

    /**
     * An attempt boundary. When `commonStat.protocols` has more than one entry, the durations
     * gathered so far are appended as one attempt and then cleared. With zero or one entry nothing
     * is recorded here.
     */
    override fun newSteam(call: Call) {
        super.newSteam(call)
        delegate?.newSteam(call)
        quicListener?.newSteam(call)
        call.getStat()?.apply {
            if (commonStat.protocols.size > 1) {
                recordTimes(this)
                resetStat(this)
            }
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        delegate?.connectStart(call, inetSocketAddress, proxy)
        eventCallback?.onEvent(EventType.CONNECTION_START, call.wrapCall(), inetSocketAddress, proxy)
        quicListener?.connectStart(call, inetSocketAddress, proxy)
        CallTracker.getTiming(call)?.connectStart = SystemClock.uptimeMillis()
        // The RTT starts at zero for each connect; only a `QuicConnection` in `connectionAcquired`
        // sets a real value.
        CallTracker.setRtt(call, 0L)
    }

    /**
     * Only forwarded; no callback event, timestamp or stat is written for this step.
     */
    override fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        delegate?.connectSocketEnd(call, inetSocketAddress, proxy)
        quicListener?.connectSocketEnd(call, inetSocketAddress, proxy)
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        delegate?.connectEnd(call, inetSocketAddress, proxy, protocol)
        eventCallback?.onEvent(
            EventType.CONNECTION_END,
            call.wrapCall(),
            inetSocketAddress,
            proxy,
            protocol ?: Any(),
            call.request().url.toString()
        )
        quicListener?.connectEnd(call, inetSocketAddress, proxy, protocol)
        CallTracker.getTiming(call)?.connectEnd = SystemClock.uptimeMillis()
        call.getStat()?.apply {
            CallTracker.getTiming(call)?.let {
                // Measured from the timestamp set in `connectStart`, with the same repeat rule as
                // DNS. The value is also kept as the QUIC connect time whatever the protocol.
                val duration = it.connectEnd - it.connectStart
                if (connectDuration > 0) {
                    extraTime.connect = duration
                }
                connectDuration = duration
                quicStat.quicConnectTime = duration
            }
        }
    }

    /**
     * `CallTracker` keyed by the call is the only link from `callStart` to later events; `getStat`
     * reads this back.
     */
    private fun attachStat(call: Call, stat: CallStat) {
        CallTracker.setStat(call, stat)
    }

    /**
     * Appends one entry to each of the five lists, so index n in every list refers to the same
     * attempt. It is called from `newSteam`, `callFailed` and `responseHeadersEnd`.
     */
    private fun recordTimes(stat: CallStat) {
        stat.httpStat.dnsTimes.add(dnsDuration)
        stat.httpStat.connectTimes.add(connectDuration)
        stat.httpStat.tlsTimes.add(tlsDuration)
        stat.httpStat.requestTimes.add(requestDuration)
        stat.httpStat.responseHeaderTimes.add(responseHeaderDuration)
    }

    /**
     * Case-insensitive prefix test, so "quic" or "QUIC…" match; the empty protocol left by
     * `resetStat` does not.
     */
    private fun isQuic(protocol: String): Boolean {
        return protocol.startsWith("QUIC", true)
    }

    private fun Call.getStat(): CallStat? {
        return CallTracker.getStat(this)
    }

    /**
     * Reports a failed connect. `quicRtt` is read while `commonStat.protocol` still holds the
     * previously set value, which is why it comes before the protocol is overwritten. A null
     * `protocol` is reported as "HTTP".
     */
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        delegate?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        eventCallback?.onEvent(
            EventType.CONNECTION_FAILED,
            call.wrapCall(),
            inetSocketAddress,
            proxy,
            ioe
        )
        quicListener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        CallTracker.getTiming(call)?.markConnectFailed()
        call.getStat()?.apply {
            commonStat.targetIp = CallTracker.getTargetIp(call) ?: ""
            if (isQuic(commonStat.protocol)) {
                quicStat.quicRtt = CallTracker.getRtt(call) ?: 0
            }
            commonStat.protocol = protocol?.name ?: "HTTP"
            httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()
            // The address reported to `connFailed` comes from the socket address that failed,
            // while `commonStat.targetIp` comes from `CallTracker`.
            val targetIp = inetSocketAddress.address?.hostAddress.nullToEmpty()
            // map the numeric dns type onto the connection type reported to the stat helper
            statHelper?.connFailed(this, targetIp, CallTracker.getDnsType(call).toIntOrZero().let {
                when (it) {
                    1 -> ConnType.TYPE_HTTP
                    2 -> ConnType.TYPE_HTTP_ALLNET
                    3 -> ConnType.TYPE_DIRECT_IP
                    else -> ConnType.TYPE_LOCAL
                }
            }, ioe)
        }
    }

    /**
     * Records the network in `CallTracker` before anything else runs, then fills the stat from the
     * route. The protocol set here decides the QUIC or HTTP branch in `responseHeadersEnd`,
     * `callFailed`, `callEnd` and later `connectFailed` calls.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        delegate?.connectionAcquired(call, connection)
        CallTracker.setNetwork(call, connection.route().address().network)
        eventCallback?.onEvent(EventType.CONNECTION_ACQUIRED, call.wrapCall(), connection.route().socketAddress() ?: "")
        quicListener?.connectionAcquired(call, connection)
        val targetIp = connection.route().socketAddress().address?.hostAddress.nullToEmpty()
        val stat = call.getStat()
        stat?.apply {
            commonStat.targetIp = targetIp
            commonStat.protocol = connection.protocol()?.name.nullToEmpty()
            // Closes out any repeated phases gathered before this connection was acquired.
            httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()
            statHelper?.connAcquire(
                this, connection.route().socketAddress().address?.hostAddress.nullToEmpty(), connection.route().dnsType.toIntOrZero().let {
                    when (it) {
                        1 -> ConnType.TYPE_HTTP
                        2 -> ConnType.TYPE_HTTP_ALLNET
                        3 -> ConnType.TYPE_DIRECT_IP
                        else -> ConnType.TYPE_LOCAL
                    }
                }, connection.route().address().network
            )
            // Only QUIC connections supply an RTT; for others the zero set in `connectStart` stays
            // in `CallTracker`.
            if (connection is QuicConnection) {
                val rtt = connection.rtt()
                CallTracker.setRtt(call, rtt)
                quicStat.quicRtt = rtt
            }
            connection.route().socketAddress().address?.hostName?.let {
                quicStat.quicDomain = it
            }
        }
        // Runs whether or not a stat exists.
        ReportManager.onConnected(call.request(), targetIp)
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        delegate?.connectionReleased(call, connection)
        eventCallback?.onEvent(EventType.CONNECTION_RELEASED, call.wrapCall(), connection)
        quicListener?.connectionReleased(call, connection)
    }

    /**
     * `finish()` runs before the stat is read. `requestDuration` is recomputed here because
     * `responseHeadersStart` may not have run; `responseHeaderDuration` is forced to 0 since no
     * headers arrived. The call end and the body are then reported as unsuccessful on the branch
     * matching the current protocol.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        delegate?.callFailed(call, ioe)
        eventCallback?.onEvent(EventType.CALL_FAILED, call.wrapCall(), ioe)
        quicListener?.callFailed(call, ioe)
        CallTracker.getTiming(call)?.finish()
        val stat = call.getStat()
        stat?.apply {
            statHelper?.callException(this, ioe)
            CallTracker.getTiming(call)?.let {
                requestDuration = it.responseHeadersStart - it.requestHeadersStart
                responseHeaderDuration = 0
                recordTimes(this)
            }
            statHelper?.callEnd(this, false)
            if (isQuic(commonStat.protocol)) {
                statHelper?.callQuicBody(this, false)
            } else {
                statHelper?.callHttpBody(this, false)
            }
        }
    }

    /**
     * A new `CallWrapper` is made for every event, so callback receivers get distinct wrapper
     * objects for the same call.
     */
    private fun Call.wrapCall(): RequestCall {
        return CallWrapper(this)
    }

    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        delegate?.requestHeadersStart(call)
        eventCallback?.onEvent(EventType.REQUEST_HEADER_START, call.wrapCall())
        quicListener?.requestHeadersStart(call)
        CallTracker.getTiming(call)?.markRequestHeadersStart()
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        delegate?.requestHeadersEnd(call, request)
        eventCallback?.onEvent(EventType.REQUEST_HEADER_END, call.wrapCall(), request)
        quicListener?.requestHeadersEnd(call, request)
        CallTracker.getTiming(call)?.requestHeadersEnd = SystemClock.uptimeMillis()
    }

    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        delegate?.requestBodyStart(call)
        eventCallback?.onEvent(EventType.REQUEST_BODY_START, call.wrapCall())
        quicListener?.requestBodyStart(call)
        CallTracker.getTiming(call)?.requestBodyStart = SystemClock.uptimeMillis()
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        delegate?.requestBodyEnd(call, byteCount)
        eventCallback?.onEvent(EventType.REQUEST_BODY_END, call.wrapCall(), byteCount)
        quicListener?.requestBodyEnd(call, byteCount)
        CallTracker.getTiming(call)?.requestBodyEnd = SystemClock.uptimeMillis()
    }

    /**
     * Forwarded to the wrapped listener and `quicListener` only; no callback event or timing is
     * recorded.
     */
    override fun requestEnd(call: Call, isQuicZeroRtt: Boolean) {
        super.requestEnd(call, isQuicZeroRtt)
        delegate?.requestEnd(call, isQuicZeroRtt)
        quicListener?.requestEnd(call, isQuicZeroRtt)
    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        delegate?.responseHeadersStart(call)
        eventCallback?.onEvent(EventType.RESPONSE_HEADER_START, call.wrapCall())
        quicListener?.responseHeadersStart(call)
        CallTracker.getTiming(call)?.responseHeadersStart = SystemClock.uptimeMillis()
        // Time from request headers start to the first response header. Example: 1000 and 1120
        // give a `requestDuration` of 120.
        call.getStat()?.let {
            CallTracker.getTiming(call)?.let { record ->
                requestDuration = record.responseHeadersStart - record.requestHeadersStart
            }
        }
    }

    /**
     * `ReportManager.onResponse` runs even without a stat. Both `quicHeaderTime` and
     * `responseHeaderDuration` are measured from `requestHeadersStart`, so they include
     * `requestDuration`.
     */
    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        delegate?.responseHeadersEnd(call, response)
        eventCallback?.onEvent(EventType.RESPONSE_HEADER_END, call.wrapCall(), response)
        quicListener?.responseHeadersEnd(call, response)
        CallTracker.getTiming(call)?.responseHeadersEnd = SystemClock.uptimeMillis()
        // 回调 http 结果
        ReportManager.onResponse(call.request(), response.code.toIntOrZero())
        call.getStat()?.apply {
            val code = response.code.toIntOrZero()
            statHelper?.callResponseHeadersEnd(this, code)
            CallTracker.getTiming(call)?.let {
                if (isQuic(commonStat.protocol)) {
                    quicStat.quicHeaderTime = it.responseHeadersEnd - it.requestHeadersStart
                    statHelper?.callQuicEnd(this, true)
                }
                responseHeaderDuration = it.responseHeadersEnd - it.requestHeadersStart
            }
            // For codes outside 300..399, such as 200 or 404, the attempt's times are appended,
            // success is reported and `bodyException` is set to true. For 3xx codes, such as 302,
            // none of that happens here.
            if (code !in 300..399) {
                recordTimes(this)
                statHelper?.callEnd(this, true)
                bodyException = true
            }
        }
    }

    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        delegate?.responseBodyStart(call)
        eventCallback?.onEvent(EventType.RESPONSE_BODY_START, call.wrapCall())
        quicListener?.responseBodyStart(call)
        CallTracker.getTiming(call)?.responseBodyStart = SystemClock.uptimeMillis()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        delegate?.responseBodyEnd(call, byteCount)
        eventCallback?.onEvent(EventType.RESPONSE_BODY_END, call.wrapCall(), byteCount)
        quicListener?.responseBodyEnd(call, byteCount)
        CallTracker.getTiming(call)?.responseBodyEnd = SystemClock.uptimeMillis()
    }

    /**
     * Forwarded to the wrapped listener and `quicListener` only.
     */
    override fun responseEnd(call: Call, isQuicZeroRtt: Boolean, response: Response?) {
        super.responseEnd(call, isQuicZeroRtt, response)
        delegate?.responseEnd(call, isQuicZeroRtt, response)
        quicListener?.responseEnd(call, isQuicZeroRtt, response)
    }

    /**
     * Body time runs from `responseBodyStart` to `responseBodyEnd`, for example 2000 to 2250 gives
     * 250. It goes to the QUIC or HTTP stat by the protocol recorded at `connectionAcquired`.
     */
    override fun callEnd(call: Call) {
        super.callEnd(call)
        delegate?.callEnd(call)
        eventCallback?.onEvent(EventType.CALL_END, call.wrapCall())
        quicListener?.callEnd(call)
        CallTracker.getTiming(call)?.finish()
        call.getStat()?.apply {
            val isQuic = isQuic(commonStat.protocol)
            CallTracker.getTiming(call)?.let {
                if (isQuic) {
                    quicStat.quicBodyTime = it.responseBodyEnd - it.responseBodyStart
                    statHelper?.callQuicBody(this, true)
                } else {
                    httpStat.bodyTime = it.responseBodyEnd - it.responseBodyStart
                    statHelper?.callHttpBody(this, true)
                }
            }
        }
    }

}
