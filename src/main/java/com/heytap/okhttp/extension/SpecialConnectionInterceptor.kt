/*
 * Reports to the HeyCenter's ConnectionReporter whether a request's connection succeeded. Success
 * is judged by the response code, or by connect and timeout exceptions. Responses and exceptions
 * pass through unchanged. A report is sent only when a FeatureSwitch component exists and is
 * enabled, and a ConnectionReporter exists.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.taphttp.core.HeyCenter
import app.text.TextHelper
import network.http.core.component.ConnectionReporter
import network.http.core.component.FeatureSwitch
import net.rentarex.RequestAttachInfo
import java.net.ConnectException
import java.net.SocketTimeoutException

class SpecialConnectionInterceptor(private val heyCenter: HeyCenter?) : Interceptor {

    /**
     * The target IP comes from the request's RequestAttachInfo tag. It is sent as an empty string
     * when the tag or its IP is absent.
     */
    private fun reportConnection(request: Request, msg: String, success: Boolean) {
        val featureSwitch = heyCenter?.getComponent(FeatureSwitch::class.java)
        val attachInfo = request.tag(RequestAttachInfo::class.java)
        val connectionReporter = heyCenter?.getComponent(ConnectionReporter::class.java)
        val enabled = featureSwitch?.isEnabled() ?: false
        if (enabled && connectionReporter != null) {
            connectionReporter.reportConnection(
                request.url.host(),
                request.url.port(),
                TextHelper.nullToEmpty(attachInfo?.targetIp),
                success,
                msg
            )
        }
    }

    private fun reportResponse(request: Request, response: Response) {
        // codes 399 and 501..504 mark the connection as failed
        val rspCode = response.code
        ("rsp code $rspCode").apply {
            // For example, a 502 reports failure with message "rsp code 502". A 404 or 500 reports
            // success, because only these five codes count as failures.
            when (rspCode) {
                503, 502, 504, 399, 501 -> {
                    reportConnection(request, this, false)
                }
                else -> {
                    reportConnection(request, this, true)
                }
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return try {
            val response = chain.proceed(request)
            this.reportResponse(request, response)
            response
        } catch (e: ConnectException) {
            this.reportConnection(request, TextHelper.nullToEmpty(e.toString()), false)
            throw e
        } catch (e: SocketTimeoutException) {
            heyCenter?.getLogger()?.debug("SpecialConnectionStub", "will mark failed when SocketTimeoutException")
            this.reportConnection(request, TextHelper.nullToEmpty(e.toString()), false)
            throw e
        } catch (e: RouteException) {
            val cause = e.cause
            if (cause != null && (cause is ConnectException || cause is SocketTimeoutException)) {
                this.reportConnection(request, TextHelper.nullToEmpty(e.toString()), false)
            }
            throw e
        }
    }
}
