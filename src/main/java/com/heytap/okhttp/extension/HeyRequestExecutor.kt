/*
 * Exposes a RequestHandler as an HttpClient: each execute call goes straight to doRequest, and
 * that response is returned unchanged.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.http.HttpClient
import com.heytap.nearx.http.HttpRequest
import com.heytap.nearx.http.HttpResponse
import network.http.core.component.RequestHandler

internal class HeyRequestExecutor(private val serverStub: RequestHandler) :
    HttpClient {
    override fun execute(request: HttpRequest): HttpResponse {
        return serverStub.doRequest(request)
    }
}
