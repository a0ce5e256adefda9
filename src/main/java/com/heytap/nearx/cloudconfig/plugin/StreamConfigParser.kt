/*
 * Reads a packaged config from an InputStream using the same header layout as the downloaded file,
 * and stages its payload for extraction. parseStream rejects unsafe names and flagged versions,
 * and stops early when an equal or newer copy is already stored. It then verifies the signature,
 * writes the payload to a temp_config file and builds a ConfigTrace that also records the new
 * version. loadConfig turns that trace into a successful SourceDownResult, or returns a failed one
 * with an empty path and no ConfigInfo. The stream is always closed, and exceptions are swallowed
 * into a failed result.
 */
package com.heytap.nearx.cloudconfig.plugin

import base.common.security.util.SignatureVerifier
import com.heytap.nearx.cloudconfig.adapter.ConfigLoader
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.datasource.ConfigStorage
import java.io.File
import java.io.InputStream

class StreamConfigParser(private val dirConfig: ConfigStorage,
                         private val inputStream: InputStream,
                         private val publicKey: String,
                         private val newTrace: (productId: String) -> ConfigTrace) : ConfigLoader {
    /**
     * Set by parseStream from the header; it keeps the name even when that name is later rejected.
     */
    private var configName = ""
    private val traceHolder by lazy {
        object : LoaderTask<InputStream, SourceDownResult>(this@StreamConfigParser) {}
    }

    override fun getConfig() = loadConfig()

    fun getTrace() = traceHolder.getResult()

    fun loadConfig(): SourceDownResult {
        return parseStream(inputStream)?.let {
            // The ConfigInfo is copied from the trace, so its version is the header version and
            // its path is the temp file.
            return SourceDownResult(true, it.path, ConfigInfo(it.configId, it.configType, it.configVersion))
        } ?: SourceDownResult(false, "", null)
    }

    private fun parseStream(stream: InputStream): ConfigTrace? {
        var trace: ConfigTrace? = null
        try {
            val source = stream.source().buffer()
            val magic = source.readShort()
            val reversal = source.readShort()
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
            // Kotlin's String(ByteArray) decodes the name as UTF-8.
            configName = String(name)
            // The name becomes part of a storage path, so empty, "." and ".." are refused, as is
            // any name with '/', '\\' or NUL. For example, "../x" fails on '/'.
            if (!isPlainFileName(configName)) {
                return null
            }
            // A set flag for this name and version stops processing before any version comparison.
            if(dirConfig.isConfigFlagSet(configName,version)){
                return null
            }
            val oldVersion = dirConfig.getConfigVersion(configName)
            //已存在最新配置项
            val configPath = dirConfig.configPath(configName, oldVersion, type.toInt())
            // With stored version 5 and incoming 5 present on disk, newTrace still runs for the
            // name, but null is returned, so loadConfig reports failure.
            if (oldVersion >= version && File(configPath).exists()) {
                trace = newTrace(configName).apply {
                    configType = type.toInt()
                    configVersion = oldVersion
                    path = configPath
                }
                return null
            }
            // A failed signature returns null silently, with no temp file written.
            if (!SignatureVerifier.verify(data, key, publicKey))
                return null
            //储存临时文件
            val tempFile = dirConfig.configPath(configName, version,
                    suffix = "temp_config")

            val fileSink = File(tempFile).sink().buffer()
            fileSink.write(data)
            fileSink.flush()
            fileSink.close()
            trace = newTrace(configName).apply {
                configType = type.toInt()
                configVersion = version
                path = tempFile
                // The new version is pushed through the trace's storage before the trace is
                // returned.
                storage.updateVersion(configId, version)
            }
        } catch (e: Exception) {
        } finally {
            // Runs on the early returns too, so the caller's stream is closed in every case.
            stream.close()
        }
        return trace
    }

    /**
     * Returns true only for names that cannot step outside the config directory or cut the path
     * short.
     */
    private fun isPlainFileName(name: String): Boolean {
        return name.isNotEmpty() && name != "." && name != ".." &&
                name.none { it == '/' || it == '\\' || it == '\u0000' }
    }

}
