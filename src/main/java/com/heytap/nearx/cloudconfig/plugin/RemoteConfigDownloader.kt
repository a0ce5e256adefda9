/*
 * Fetches a packaged config over HTTP, verifies its signature and stores the payload for later
 * extraction. fetchConfig chains downloadFile, which saves the raw response as a temp_file, and
 * verifyAndSave, which parses the header, checks the payload against the embedded key with
 * publicKey, and writes the payload to a temp_config file. Any failure produces (false, null),
 * usually with onError on the listener. The result is wrapped in a SourceDownResult whose
 * ConfigInfo comes from configItem, not from the header. The listener sees state 0 before the
 * request, 1 before parsing, and -101 on a bad signature.
 */
package com.heytap.nearx.cloudconfig.plugin

import base.common.security.util.SignatureVerifier
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.Request
import com.heytap.nearx.cloudconfig.adapter.ConfigLoader
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.datasource.ConfigStorage
import com.heytap.nearx.cloudconfig.listener.ConfigListener
import java.io.File

/**
 * 负责connect->下载配置->存储至本地.
 *
 */
class RemoteConfigDownloader(private val dirConfig: ConfigStorage,
                             private val client: HttpClient,
                             private val listener: ConfigListener?,
                             private val configItem: ConfigItem,
                             private val publicKey: String, private val timeout: Int) : ConfigLoader {
    private val resultHolder by lazy {
        object : LoaderTask<ConfigItem, SourceDownResult>(this@RemoteConfigDownloader) {}
    }

    override fun getConfig() = fetchConfig()

    fun getResult(): SourceDownResult {
        return resultHolder.getResult()
    }

    /**
     * `s` is the downloaded file path. Null means the download failed and gives (false, null)
     * without any listener call.
     */
    private fun verifyAndSave(s: String?): Pair<Boolean, String?> {
        return s?.let {
            try {
                listener?.onStateChanged(1)
                val source = File(it).source().buffer()
                val magic = source.readShort()
                val reversal = source.readShort()
                // `size` counts the bytes from the name-length field through the end of the key
                // block.
                val size = source.readInt()
                //@1 读取配置项名length
                val nmSize = source.readShort()
                //@ 2 名称
                val name = source.readByteArray(nmSize.toLong())
                val version = source.readInt()
                //@3 类型type
                val type = source.readByte()
                //@4 签名数据
                val bodySize = size.minus(2).minus(nmSize).minus(Int.SIZE_BYTES).minus(Byte.SIZE_BYTES)
                val key = source.readByteArray(bodySize.toLong())
                //@4 实际数据
                val data = source.readByteArray()
                source.close()
                if (!SignatureVerifier.verify(data, key, publicKey)) {
                    listener?.onStateChanged(-101)
                    listener?.onError(IllegalArgumentException("配置项文件头部签名校验失败....请检查下载配置项文件是否正常"))
                    return false to null
                }
                // The temp path takes its version from the header but its name from
                // configItem.configId.
                val filePath = dirConfig.configPath(getConfigName(), version, suffix = "temp_config")
                //储存临时文件
                val fileSink = File(filePath).sink().buffer()
                fileSink.write(data)
                fileSink.flush()
                fileSink.close()
                //删除下载文件
                File(it).delete()
                return true to filePath
            } catch (e: Exception) {
                listener?.onError(e)
                return false to null
            }
        } ?: return false to null
    }

    /**
     * 配置项后缀格式:
     * ---------size-----------
     * |magic     | short      |2
     * |reversal  | short      |2
     * |size      | int        |4
     * |name length |short      |2
     * |name---   |            |
     * |version   | int        |4
     * |type      | byte       |1
     * |key---    |            |
     * |data--    |            |
     */
    fun fetchConfig(): SourceDownResult {
        // configId, type and version on configItem must be non-null; `!!` throws here even when
        // the download itself failed.
        return verifyAndSave(downloadFile()).let {
            SourceDownResult(it.first, it.second, ConfigInfo(
                    configItem.configId!!, configItem.type!!, configItem.version!!))
        }
    }

    /**
     * Uses toString, so an unset configId becomes the text "null".
     */
    fun getConfigName() = configItem.configId.toString()

    private fun downloadFile(): String? {
        try {
            // With no URL, nothing is requested and no state is reported.
            val downloadUrl = configItem.url ?: return null
            listener?.onStateChanged(0)
            val request = Request.Builder()
                    .url(downloadUrl)
                    .timeouts(10000, if (timeout > 30000) 30000 else timeout, -1)
                    .build()
            val response = client.execute(request)
            if (response.isSuccessful) {
                // The raw file is keyed by configItem's id and version.
                val filePath = dirConfig.configPath(configItem.configId!!, configItem.version!!, suffix = "temp_file")
                val bufferSink = File(filePath).sink().buffer()
                // A null body still leaves an empty file, whose path is returned and then fails
                // header parsing.
                response.body()?.let { bufferSink.write(it) }
                bufferSink.flush()
                bufferSink.close()
                return filePath
            } else {
                // An unsuccessful response returns null without calling onError.
                return null
            }
        } catch (e: Exception) {
            listener?.onError(e)
            return null
        }
    }


    companion object
}
