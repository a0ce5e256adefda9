/*
 * Attaches a file listener to FileConfigProvider and ManifestFileProvider instances and ignores
 * other ConfigTracer kinds. Both listeners share fileMap, so a file equal to the one already
 * stored for a config id is dropped. Only changed files are stored, dispatched to the observable
 * kept under that id in listenerMap, and logged.
 */
package com.heytap.nearx.cloudconfig.areahost

import app.cache.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.ApiMarker
import com.heytap.nearx.cloudconfig.adapter.ConfigTracer
import com.heytap.nearx.cloudconfig.subscribe.Observable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the latest file reported for each config by the file providers
 * and dispatches changed files to the observables registered for that config.
 */
class FileChangeRegistry(private val cloudconfig: CloudConfig, private val logger: Logger) : ApiMarker {
    /**
     * Latest file per config id; File equality compares paths, so the same path reported again
     * counts as no change.
     */
    private val fileMap = ConcurrentHashMap<String, File>()
    private val listenerMap = ConcurrentHashMap<String, Observable<File>>()

    /**
     * A ManifestFileProvider invokes a newly set listener at once when its trace is ready or
     * updated, so registering it can dispatch immediately.
     */
    fun registerProvider(provider: ConfigTracer<*>) {
        if (provider is FileConfigProvider) {
            provider.setFileListener { configId, file ->
                if (fileMap[configId] != file) {
                    fileMap[configId] = file
                    // Keys are unique, so this filter yields at most the one observable registered
                    // for configId.
                    listenerMap.filter { item -> item.key == configId }.forEach { value ->
                        value.value.dispatchValue(file)
                    }
                    log("on File configChanged: $configId -> $file ..")
                }
            }
        }
        if (provider is ManifestFileProvider) {
            provider.setFileListener { configId, file ->
                if (fileMap[configId] != file) {
                    fileMap[configId] = file
                    listenerMap.filter { item -> item.key == configId }.forEach { value ->
                        value.value.dispatchValue(file)
                    }
                    log("on File configChanged: $configId -> $file ..")
                }
            }
        }
    }

    /**
     * The log tag defaults to "FileService".
     */
    private fun log(o: Any, s: String = "FileService") = logger.info(s, "$o", null)

}
