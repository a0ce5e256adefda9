/*
 * When the client has speed limiting enabled, wraps the request and response bodies in
 * speed-limited bodies. Both share the speed dispatcher's limiter and config. Otherwise the call
 * passes through untouched.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.SpeedLimitRequestBody
import com.heytap.nearx.tap.SpeedLimitResponseBody

class SpeedLimitInterceptor(private val client: OkHttpClient) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!client.enableSpeedLimit()) return chain.proceed(chain.request())
        var request = chain.request()
        // Requests without a body are sent unwrapped, and a null from build() falls back to the
        // original request. The response side follows the same rule.
        request.body()?.let {
            request = request.newBuilder().method(
                request.method(), SpeedLimitRequestBody(
                    it, client.getSpeedDispatcher().getLimiter(),
                    client.getSpeedDispatcher().getSpeedConfig()
                )
            ).build() ?: request
        }
        var response = chain.proceed(request)
        response.body?.let {
            response = response.newBuilder().body(
                SpeedLimitResponseBody(
                    it, client.getSpeedDispatcher().getLimiter(),
                    client.getSpeedDispatcher().getSpeedConfig()
                )
            ).build() ?: response
        }
        return response
    }
}
