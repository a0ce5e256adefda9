/*
 * Keeps one ConfigTrace per config id and updates it as each StateListener event arrives, then
 * passes the same event on to the listeners list. New-version, updated and failed events are also
 * reported to the ConfigDataSource callback. Traces live in a concurrent map and are created by
 * whichever event first names an id, so events may arrive in any order. The ids recorded by
 * onConfigBuilt decide each trace's loaded flag, both when a trace is created or refreshed and
 * when an id is added later. Cached and updated versions are also saved to ConfigStorage.
 */
package com.heytap.nearx.cloudconfig.areahost

import app.cache.Logger
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.adapter.StateListener
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.datasource.ConfigDataSource
import com.heytap.nearx.cloudconfig.datasource.ConfigStorage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The traces handed out by getOrCreateTrace are the same objects that later events change.
 */
internal class ConfigStateDispatcher(
    private val callback: ConfigDataSource,
    private val dirConfig: ConfigStorage,
    private val logger: Logger
) : StateListener {

    /**
     * Ids reported by onConfigBuilt. They are read to set a trace's loaded flag and are listed
     * first by getConfigIds.
     */
    private val loadedConfigIds = CopyOnWriteArrayList<String>()

    /**
     * One trace per config id, created by the first event or call that mentions the id.
     */
    private val configMap = ConcurrentHashMap<String, ConfigTrace>()

    private val listeners = CopyOnWriteArrayList<StateListener>()

    private fun logDebug(message: String) {
        logger.debug("ConfigState", message, null)
    }

    private fun logError(message: String) {
        logger.error("ConfigState", message, null)
    }

    override fun onCacheConfigLoaded(configList: List<ConfigInfo>) {

        logDebug("onConfig cached .. $configList")
        configList.forEach {
            // The version is saved for each cached entry, whether or not a trace already exists.
            dirConfig.saveConfigVersion(it.configId, it.version)

            if (configMap[it.configId] == null) {
                configMap[it.configId] =
                    ConfigTrace(
                        dirConfig,
                        it.configId,
                        it.configType,
                        it.version,
                        loaded = loadedConfigIds.contains(it.configId)
                    )

                logDebug("new Trace[${it.configId}] is create when onCacheConfigLoaded....")

            } else {
                // An existing trace keeps its other fields but takes the cached type and version,
                // and its loaded flag is recomputed from loadedConfigIds.
                configMap[it.configId]!!.apply {
                    configType = it.configType
                    version = it.version
                }.apply {
                    loaded = loadedConfigIds.contains(it.configId)
                }
            }

            // The local path is derived from storage, id, version and config type (passed as
            // fromAssets) with no MD5, and then the state is set to 1; the branches above
            // guarantee the trace exists.
            configMap[it.configId]?.apply {
                path = ConfigPathProvider.getConfigVersionLocalPath(
                    dirConfig = dirConfig,
                    configId = it.configId,
                    version = it.version,
                    fromAssets = it.configType,
                    encryptedMD5 = null
                )
            }?.state = 1
        }

        // Listeners are called once with the whole list, after every trace has been updated.
        listeners.forEach {
            it.onCacheConfigLoaded(configList)
        }
    }

    override fun onHardcodedConfigLoaded(configList: List<ConfigInfo>) {
        logDebug("on hardcoded Configs copied and preload.. $configList")
        configList.forEach {
            // Unlike the cached path, no version is saved and neither path nor state is set; the
            // trace is only marked hardCode.
            if (configMap[it.configId] == null) {
                configMap[it.configId] =
                    ConfigTrace(
                        dirConfig,
                        it.configId,
                        it.configType,
                        it.version,
                        true,
                        loadedConfigIds.contains(it.configId)
                    )
                logDebug("new Trace[${it.configId}] is create when onHardCodeLoaded....")
            } else {
                configMap[it.configId]!!.apply {
                    configType = it.configType
                    version = it.version
                    hardCode = true
                    loaded = loadedConfigIds.contains(it.configId)
                }
            }
        }

        listeners.forEach {
            it.onHardcodedConfigLoaded(configList)
        }
    }

    override fun onConfigVersionChecking(configId: String) {
        // A trace first seen here gets its loaded flag from loadedConfigIds before its state is
        // set to 10.
        if (configMap[configId] == null) {
            configMap[configId] =
                ConfigTrace(dirConfig, configId, loaded = loadedConfigIds.contains(configId))

            logDebug("new Trace[$configId] is create when onConfigVersionChecking....")
        }

        configMap[configId]?.state = 10

        listeners.forEach {
            it.onConfigVersionChecking(configId)
        }
    }

    override fun onConfigNewVersion(
        retryCount: Int,
        configId: String,
        remoteVersion: Int
    ) {
        // Unlike onConfigVersionChecking, a trace created here is not given a loaded value from
        // loadedConfigIds.
        if (configMap[configId] == null) {
            configMap[configId] = ConfigTrace(dirConfig, configId)
            logDebug("new Trace[$configId] is create when onConfigNewVersion....")
        }

        configMap[configId]?.apply {
            configType = retryCount
            state = 20
        }

        listeners.forEach {
            it.onConfigNewVersion(retryCount, configId, remoteVersion)
        }

        // The callback is told after the listeners, with the remote version this event carries.
        callback.recordNewVersion(configId, retryCount, remoteVersion)
    }

    override fun onConfigLoading(
        retryCount: Int,
        configId: String,
        targetVersion: Int
    ) {
        if (configMap[configId] == null) {
            configMap[configId] = ConfigTrace(dirConfig, configId)

            logDebug("new Trace[$configId] is create when onConfigLoading....")
        }

        configMap[configId]?.apply {
            this.targetVersion = targetVersion
            state = 40
        }

        listeners.forEach {
            it.onConfigLoading(retryCount, configId, targetVersion)
        }
    }

    override fun onConfigUpdated(
        retryCount: Int,
        configId: String,
        version: Int,
        path: String
    ) {
        logDebug("onConfigUpdated .. [$configId, $retryCount, $version] -> $path")

        // An empty path skips saving the version, but the trace, the listeners and the callback
        // still receive the update.
        if (path.isNotEmpty()) {
            dirConfig.saveConfigVersion(configId, version)
        }

        if (configMap[configId] == null) {
            configMap[configId] = ConfigTrace(dirConfig, configId)

            logDebug("new Trace[$configId] is create when onConfigUpdated....")
        }

        configMap[configId]?.apply {
            this.configType = retryCount
            this.path = path
            this.version = version
            // For example, version 3 gives state 101, while version 0 or a negative version gives
            // -8.
            this.state = if (version > 0) 101 else -8
        }

        listeners.forEach {
            it.onConfigUpdated(retryCount, configId, version, path)
        }

        // The callback always gets a ConfigInfo, whatever the path or version.
        callback.onConfigLoaded(ConfigInfo(configId, retryCount, version))
    }

    override fun onConfigLoadFailed(
        retryCount: Int,
        configId: String,
        step: Int,
        throwable: Throwable?
    ) {
        logError("onConfig loading failed.. [$configId, $retryCount] -> $step(message:$throwable)")
        // No trace is created for an unknown id here, but the failure still reaches the listeners
        // and the callback.
        configMap[configId]?.apply {
            this.targetVersion = step
            this.state = 200
        }

        listeners.forEach {
            it.onConfigLoadFailed(retryCount, configId, step, throwable)
        }

        // A null throwable is replaced by an IllegalStateException naming the step, so the
        // callback never receives null.
        callback.onLoadFailure(
            throwable
                ?: IllegalStateException("download failed, current step is $step")
        )
    }

    override fun onConfigBuilt(configIdList: List<String>) {
        logDebug("onConfigBuild and preload.. $configIdList")
        // An empty list does nothing, and listeners are not notified.
        if (configIdList.isNotEmpty()) {
            // The lock makes the filter-then-add step atomic against other onConfigBuilt calls,
            // the only writer of loadedConfigIds, so an id already recorded is not added again.
            synchronized(loadedConfigIds) {
                val newLoadedConfigIds =
                    configIdList.filter { !loadedConfigIds.contains(it) }

                newLoadedConfigIds.forEach { configId ->
                    val config = configMap[configId]

                    // An id with no trace yet is only recorded. onCacheConfigLoaded,
                    // onHardcodedConfigLoaded or onConfigVersionChecking will set loaded when they
                    // create the trace.
                    config?.loaded = true
                }
                loadedConfigIds.addAll(newLoadedConfigIds)
            }

            listeners.forEach {
                it.onConfigBuilt(configIdList)
            }
        }
    }

    override fun onNetworkTypeChanged(networkType: String) {
        listeners.forEach {
            it.onNetworkTypeChanged(networkType)
        }
    }

    /**
     * Built ids come first, then traced ids not yet built, in the map's iteration order. For
     * example, loaded [a, b] with traces {b, c} gives [a, b, c]. With no traces, the live
     * loadedConfigIds list is returned rather than a new list.
     */
    fun getConfigIds(): List<String> {
        return if (configMap.isNotEmpty()) {
            val filter = configMap.keys.filter { !loadedConfigIds.contains(it) }
            loadedConfigIds.plus(filter)
        } else {
            loadedConfigIds
        }
    }

    /**
     * Returns the existing trace or stores a new one with default fields; unlike the event
     * handlers, this sets no state and no loaded flag.
     */
    fun getOrCreateTrace(configId: String): ConfigTrace =
        configMap.getOrPut(configId) {
            ConfigTrace(dirConfig, configId).also {

                logDebug("new Trace[$configId] is created.")
            }
        }
}
