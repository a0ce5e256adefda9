/*
 * Does the same gunzip extraction as ConfigFileLoader, but hands back the target path instead of a
 * success flag and never opens the database. resolveConfigFile always returns the target File,
 * even when the data is invalid or extraction throws, and loadDatabase only signals readability
 * through listener state 4. The path is always built with type 2, whatever the downloaded config
 * type.
 */
package com.heytap.nearx.cloudconfig.plugin

import com.heytap.nearx.cloudconfig.adapter.ConfigLoader
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.datasource.ConfigStorage
import com.heytap.nearx.cloudconfig.listener.ConfigListener
import java.io.File
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicBoolean

class ConfigPathResolver(private val dirConfig: ConfigStorage,
                         private val data: SourceDownResult,
                         private val listener: ConfigListener?) : ConfigLoader {
    /**
     * Set when this instance first extracts and kept, so later calls reuse the extracted file.
     */
    private val downloading = AtomicBoolean(false)
    private val configInfo by lazy {
        data.updateConfig!!
    }
    private val pathHolder by lazy {
        object : LoaderTask<SourceDownResult, String>(this@ConfigPathResolver) {}
    }

    override fun getConfig() = loadConfig()

    fun getPath() = pathHolder.getResult()

    /**
     * The path is returned whether or not extraction succeeded, so callers learn of success only
     * through the listener.
     */
    fun loadConfig(): String {
        val config = resolveConfigFile(data)
        loadDatabase(config)
        return config.absolutePath
    }

    private fun resolveConfigFile(downResult: SourceDownResult): File {
        // The File, and with it configInfo, is built before the validity check, so updateConfig
        // must be non-null even for invalid data.
        return File(buildFilePath()).also { file ->
            if (downResult.isDataValid) {
                listener?.onStateChanged(2)
                // As in ConfigFileLoader, the first call always extracts. Later calls re-extract
                // only if the target is missing; otherwise the stale temp file is removed.
                val config = downloading.compareAndSet(false, true) ||
                        !file.exists()
                if (config) {
                    try {
                        val sink = file.sink().buffer()
                        val source = File(downResult.tempConfigFile!!).source().gzip()
                        sink.writeAll(source)
                        sink.flush()
                        sink.close()
                        source.close()
                        //删除中间产物
                        File(downResult.tempConfigFile!!).delete()
                    } catch (e: Exception) {
                        // A failure is reported to the listener, but the File is still returned
                        // and the temp file is left in place.
                        listener?.onError(e)
                    }
                } else {
                    File(downResult.tempConfigFile!!).takeIf { it.exists() }?.delete()
                }
            }
        }
    }

    /**
     * This method gives no result; success shows only as state 4 on the listener.
     */
    private fun loadDatabase(file: File) {
        if (file.exists()) {
            listener?.onStateChanged(3)
            try {
                file.setWritable(true)
                // A plain readability check takes the place of opening the file as a database.
                if (file.canRead()) {
                    listener?.onStateChanged(4, buildFilePath())
                }
            } catch (e: SQLException) {
                listener?.onError(e)
            }
        }
    }

    /**
     * The type argument is fixed at 2, so every config of the same id and version maps to one
     * path.
     */
    private fun buildFilePath() = dirConfig.configPath(configInfo.configId, configInfo.version, 2)
}
