/*
 * Builds a config-update request from the device match conditions for a request type, sends it and
 * decodes the server's answer. checkUpdate copies the selected condition fields into an
 * UpdateConfig and wraps it with the local entries and product id in an UpdateRequest. sendRequest
 * serializes that request with its ADAPTER, gzips it and Base64-encodes it into a query parameter,
 * then executes it and gunzips and decodes a successful body. Any other outcome, including a
 * caught IOException or TimeoutException, yields an UpdateResponse holding only the HTTP status,
 * or -1 when no response arrived.
 */
package com.heytap.nearx.cloudconfig.datasource

import app.cache.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigEntry
import com.heytap.nearx.cloudconfig.bean.UpdateConfig
import com.heytap.nearx.cloudconfig.bean.UpdateRequest
import com.heytap.nearx.cloudconfig.bean.UpdateResponse
import com.heytap.nearx.cloudconfig.bean.gunzip
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.condition.MatchConditions
import com.heytap.nearx.cloudconfig.util.Base64
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import java.io.IOException
import java.util.concurrent.TimeoutException

/**
 *@Description: 执行网络请求，获取服务端下发的配置
 */
internal class CheckUpdateRequester(
    private val client: HttpClient,
    private val logger: Logger,
    private val productId: String,
    private val matchConditions: MatchConditions
) {

    /**
     * 检查配置更新列表
     *
     * @param checkUpdateUrl 请求服务器地址
     * @param items          本地配置列表
     * @param type           请求类型
     */
    internal fun checkUpdate(
        checkUpdateUrl: String,
        items: List<ConfigEntry>,
        type: Int
    ): UpdateResponse {
        // forIndex(type) selects the condition set for this request type. UpdateConfig takes its
        // fields by position, so reordering the arguments below would silently swap values.
        matchConditions.forIndex(type).let {

            val guid = it.guid
            val appVersion = it.appVersion
            val sdkVersion = it.sdkVersion
            val language = it.language
            val model = it.model
            val operator = it.operator
            val productName = it.productName
            val timeZone = it.timeZone
            val exp = it.exp
            val format = it.format
            val duid = it.duid
            val updateType = it.updateType

            val updateConfig = UpdateConfig(
                appVersion,
                sdkVersion,
                language,
                model,
                operator,
                timeZone,
                productName,
                exp,
                guid,
                format,
                duid
            )

            val updateRequest = UpdateRequest(
                items,
                productId,
                updateConfig,
                updateType
            )

            return sendRequest(checkUpdateUrl, updateRequest)
        }
    }

    private fun logError(
        msg: Any,
        tag: String = LOG_TAG
    ) {
        logger.error(
            tag,
            msg.toString(),
            null
        )
    }

    private fun logDebug(
        msg: Any,
        tag: String = LOG_TAG
    ) {
        logger.debug(
            tag,
            msg.toString(),
            null
        )
    }

    private fun sendRequest(
        url: String,
        requestBody: UpdateRequest
    ): UpdateResponse {
        // The URL-safe alphabet is used because the encoded body travels in the query string,
        // where standard Base64 '+' and '/' would need escaping.
        val encoder =
            Base64.getUrlEncoder()
        // The request is serialized, then gzipped, then Base64-encoded, so the receiver has to
        // undo these steps in reverse order.
        val immutableBody = UpdateRequest.ADAPTER.encode(requestBody)
        val body = encoder.encodeToString(immutableBody.gzip())

        val requestUrl = buildUrl(
            url = url,
            body = body
        )

        // The product id header falls back to an empty string when the request has none; the first
        // two timeout arguments use TIME_OUT and the third is -1.
        val request = HttpRequest.Builder()
            .url(requestUrl)
            .header(
                "cloud_conf_product_id",
                requestBody.productId ?: ""
            )
            .timeout(
                TIME_OUT,
                TIME_OUT,
                -1
            )
            .build()

        // The -1 default survives only when execute throws, so callers can tell a failed call from
        // a real HTTP status.
        var resultCode = -1
        try {
            client.execute(request).let { response ->
                resultCode = response.code
                // The decode path needs both a body and a successful status; otherwise control
                // falls through to the debug log and the fallback, so a 404 returns
                // UpdateResponse(code = 404).
                response.body?.let { body ->
                    if (response.isSuccessful) {
                        // The body is gunzipped before decoding, mirroring the gzip applied to the
                        // request.
                        return UpdateResponse.ADAPTER.decode(body.gunzip())
                            .apply {
                                CheckUpdateRequester@ logError("url: ${request.url} \n request: $requestBody \n response: $this")
                            }
                    }
                }
                logDebug("url: ${request.url} , request: $requestBody \n error response: code[${response.code}], reason: ${response.reason}, \n header[${response.headers}],\n body:[${
                    response.body?.let {
                        String(
                            it,
                            Charsets.UTF_8
                        )
                    }
                }] ")
            }
        } catch (e: IOException) {
            logDebug("url: ${request.url} , request: $requestBody \n error :${e.toString()} ")
        } catch (e: TimeoutException) {
            logDebug("url: ${request.url} , request: $requestBody \n error :${e.toString()}  ")
        }
        // Exceptions other than the two caught types are not handled here and reach the caller.
        return UpdateResponse(code = resultCode)
    }


    private fun buildUrl(
        url: String,
        body: String
    ): String {

        // This picks the separator: a url without '?' gets "?body=…", and one that already has a
        // query gets "&body=…".
        val param = if (url.contains("?")) {
            '&'
        } else {
            '?'
        }
        // The body always comes first, followed by a fixed cloudConfigVersion parameter.
        return "$url$param" + "body=" + body + "&" + "cloudConfigVersion" + "=" + "2.3.9"
    }

    companion object {
        private const val LOG_TAG = "Request"
        /**
         * Passed as the first two timeout arguments of every request.
         */
        private const val TIME_OUT = 10000
    }

}
