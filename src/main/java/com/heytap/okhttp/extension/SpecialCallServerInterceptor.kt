/*
 * Rewrites request headers for tap requests when a HeyCenter exists, using the HeyCenter's request
 * header interceptors. It then proceeds and lets the response header interceptors inspect the
 * result. Finally it passes the response through ConfigHeaderHelper.applyConfVersion with the
 * captured config version. An empty header value from an interceptor removes that header, and any
 * other value replaces it. The TAP-APP-CONF-VER value is merged with the request's existing header
 * rather than replacing it. Chain failures are logged and rethrown.
 */
package com.heytap.okhttp.extension

import c.m.e_2
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.ConfigHeaderHelper
import com.heytap.nearx.tap.TapRequestHelper
import com.heytap.nearx.taphttp.core.HeyCenter
import network.http.client.callback.LoggerInitializer
import network.http.client.callback.ResponseCallback

/**
 * Interceptor for call server
 */
class SpecialCallServerInterceptor(val heyCenter: HeyCenter?) : Interceptor {

    /**
     * LoggerInitializer creates the logger lazily on first use and receives this interceptor. The
     * result may be null, which is why every log call uses ?.
     */
    private val logger = lazy(LoggerInitializer(this))
    private val log get() = logger.value

    override fun intercept(chain: Interceptor.Chain): Response {
        // Kept per call, so a version stored for one request never reaches another's response.
        var appConfVersion = ""
        val originRequest = chain.request()
        var newRequest = originRequest
        if (TapRequestHelper.isTapRequest(originRequest) && heyCenter != null) {
            val reqInters = heyCenter.getReqHeaderInterceptors()
            if (reqInters != null) {
                val builder = originRequest.newBuilder()
                // Interceptors run in list order against the original URL and all write to one
                // builder, so a later interceptor's value for a key overrides an earlier one.
                reqInters.forEach { reqInter ->
                    val reqHeader = reqInter.interceptRequestHeaders(originRequest.url().toString())
                    val entrySet = reqHeader.entries
                    for (entry in entrySet) {
                        if (entry.value.isEmpty()) {
                            builder.removeHeader(entry.key)
                        } else {
                            // keep app config version for the response
                            if (entry.key == "TAP-APP-CONF-VER") {
                                appConfVersion = entry.value
                                // The old value is read from the original request, not from the
                                // builder. When several interceptors set this key, only the last
                                // merge survives, and appConfVersion holds the last value.
                                val oldHeader =
                                    e_2.C(originRequest.headers().values(entry.key))
                                val newHeader = ConfigHeaderHelper.mergeConfigHeaderValue(entry.value, oldHeader)
                                builder.header(
                                    entry.key,
                                    newHeader
                                )
                            } else {
                                builder.header(entry.key, entry.value)
                            }
                        }
                    }
                }
                // If build() returns null, the unmodified request is sent.
                newRequest = builder.build() ?: originRequest
            }
        }

        log?.info(
            "SpecialCallServerStub",
            StringBuilder()
                .append("request online : url:").append(newRequest.url).append(",\n ").toString(),
            null
        )
        log?.info(
            "SpecialCallServerStub",
            StringBuilder()
                .append("request online:host")
                .append(newRequest.url.host())
                .append(" \n")
                .append(" headers ")
                .append(newRequest.headers().names())
                .toString(),
            null
        )

        // origin okhttp request
        try {
            val response = chain.proceed(newRequest)
            var onlineResult = response
            onlineResult.let {
                // With no HeyCenter or no response interceptors, the block returns early and the
                // response goes on unchanged.
                val rspInter = heyCenter?.getRspHeaderInterceptors() ?: return@let
                for (interceptor in rspInter) {
                    interceptor.interceptResponseHeaders(
                        originRequest.url().toString(),
                        ResponseCallback(onlineResult, this, originRequest)
                    )
                }
            }
            // Runs even when no header interceptor stored a version; in that case an empty string
            // is used.
            onlineResult = ConfigHeaderHelper.applyConfVersion(onlineResult, appConfVersion)
            log?.info(
                "SpecialCallServerStub",
                "response online : code:${onlineResult.code} ,url:${originRequest.url}",
                null
            )
            log?.info(
                "SpecialCallServerStub",
                "response online: host:${originRequest.url.host()},headers:${onlineResult.headers().names()}",
                null
            )
            return onlineResult
        } catch (throwable: Throwable) {
            // The same throwable is rethrown after logging, so callers see the failure exactly as
            // the chain raised it.
            log?.error(
                "SpecialCallServerStub", "call server failed", throwable
            )
            throw throwable
        }
    }

    companion object {
    }
}
