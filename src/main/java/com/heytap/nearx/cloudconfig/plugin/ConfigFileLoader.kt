/*
 * Turns a verified, gzip-compressed download into an extracted file at the storage path and checks
 * that it opens as a SQLite database. loadConfig runs resolveConfigFile, which unpacks the temp
 * file, and then loadDatabase, which opens the result read-only and closes it again. The
 * `downloading` flag is shared across calls, so only the first call on an instance is sure to
 * extract. The listener sees states 2, 3 and 4 in that order, and state 4 carries the final path.
 */
package com.heytap.nearx.cloudconfig.plugin

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.adapter.ConfigLoader
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.datasource.ConfigStorage
import com.heytap.nearx.cloudconfig.listener.ConfigListener
import java.io.File
import android.database.SQLException
import java.util.concurrent.atomic.AtomicBoolean

class ConfigFileLoader(private val dirConfig: ConfigStorage,
                       private val data: SourceDownResult,
                       private val listener: ConfigListener?) : ConfigLoader {
    /**
     * Set when this instance first extracts and kept, so later calls reuse the extracted file.
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Resolved on first use by buildFilePath. loadConfig calls buildFilePath on every path, so
     * updateConfig must be non-null even when the data is invalid.
     */
    private val configInfo by lazy {
        data.updateConfig!!
    }
    /**
     * An anonymous LoaderTask bound to this loader, typed with the same Boolean/path pair that
     * loadConfig returns.
     */
    private val resultHolder by lazy {
        object : LoaderTask<SourceDownResult, Pair<Boolean, String>>(this@ConfigFileLoader) {}
    }

    override fun getConfig() = loadConfig()

    fun getResult() = resultHolder.getResult()

    fun loadConfig(): Pair<Boolean, String> {
        // A null file (invalid data or a failed extraction) yields false without opening any
        // database.
        var result = resolveConfigFile(data)?.let { file ->
            return@let loadDatabase(file)
        } ?: false
        // The target path is returned with the flag whether or not loading succeeded.
        return result to buildFilePath()
    }

    private fun resolveConfigFile(downResult: SourceDownResult): File? {
        return if (downResult.isDataValid) {
            listener?.onStateChanged(2)
            // Only the first call on this instance wins compareAndSet. Later calls re-extract only
            // if the target file has gone missing; otherwise they take the else branch and just
            // remove the leftover temp file.
            val config = downloading.compareAndSet(false, true) ||
                    !File(buildFilePath()).exists()
            File(buildFilePath()).also { file ->
                if (config) {
                    // Parent directories are created first so that opening the sink cannot fail on
                    // a missing folder.
                    file.parentFile?.takeIf { !it.exists() }?.mkdirs()
                    try {
                        val sink = file.sink().buffer()
                        val source = File(downResult.tempConfigFile!!).source().gzip()
                        sink.writeAll(source)
                        sink.flush()
                        sink.close()
                        // The temp file is deleted only after a full write. If an exception occurs
                        // it stays on disk, and null makes loadConfig report false.
                        source.close()
                        //删除中间产物
                        File(downResult.tempConfigFile!!).delete()
                    } catch (e: Exception) {
                        listener?.onError(e)
                        return null
                    }
                } else {
                    File(downResult.tempConfigFile!!).takeIf {
                        it.exists()
                    }?.delete()
                }
            }
        } else {
            return null
        }
    }

    private fun loadDatabase(file: File): Boolean {
        if (file.exists()) {
            listener?.onStateChanged(3)
            try {
                // The file is opened read-only purely to prove it is a readable database, then
                // closed at once.
                file.setWritable(true)
                val databaseInstance =
                        SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                if (databaseInstance.isOpen) {
                    databaseInstance.close()
                    listener?.onStateChanged(4, buildFilePath())
                    return true
                }
            } catch (e: SQLException) {
                // Only android SQLException is caught here; any other exception propagates to the
                // caller of loadConfig.
                listener?.onError(e)
            }
        }
        return false
    }

    /**
     * The same id, version and type always give the same path, which is what the existence check
     * in resolveConfigFile relies on.
     */
    private fun buildFilePath() =
            dirConfig.configPath(configInfo.configId, configInfo.version, configInfo.configType)
}
