/*
 * Coordinates one product's configs across bundled assets, local storage and the network.
 * loadConfigs invalidates default ids, verifies each asset with AssetCheckTask against a signature
 * key, copies it into database, file or plugin storage by storage type, and lists the stored
 * configs for a callback. That callback decides when the list is merged into ConfigCache. Network
 * updates go through a ConfigUpdater that is built lazily from services registered on the
 * CloudConfig controller, and loaded results reach it through onConfigLoaded. ConfigCache's
 * pendingIds decide which ids updateConfigs skips and which ids cancelPendingRequests marks as
 * failed.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.AreaHost
import com.heytap.nearx.cloudconfig.adapter.LocalConfig
import com.heytap.nearx.cloudconfig.adapter.ResultCallback
import com.heytap.nearx.cloudconfig.areahost.ConfigCache
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.condition.MatchConditions
import com.heytap.nearx.cloudconfig.datasource.task.AssetCheckTask
import com.heytap.nearx.cloudconfig.datasource.task.DatabaseConfigTask
import com.heytap.nearx.cloudconfig.datasource.task.FileConfigTask
import com.heytap.nearx.cloudconfig.plugin.PluginConfigLoader
import com.heytap.nearx.cloudconfig.datasource.task.TimeIntervalChecker
import com.heytap.nearx.cloudconfig.loader.ConfigLoader
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.net.HttpClient
import java.io.ByteArrayInputStream
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 *@Description: 配置信息源
 */

internal class ConfigDataSource private constructor(
    private val controller: CloudConfig,
    private val productId: String,
    private val configType: Int,
    private val dirConfig: ConfigStorage,
    private val matchConditions: MatchConditions
) : ResultCallback<ConfigInfo>, ConfigSource {
    companion object {
        /**
         * The constructor is private, so this factory is the only way to create an instance.
         */
        fun create(
            controller: CloudConfig,
            productId: String,
            configType: Int,
            dirConfig: ConfigStorage,
            matchConditions: MatchConditions
        ): ConfigDataSource {
            return ConfigDataSource(
                controller,
                productId,
                configType,
                dirConfig,
                matchConditions
            )
        }
    }

    /**
     * This is read once from storage when the instance is built.
     */
    private var dataVersion: Int = dirConfig.getConditionsDimen()

    /**
     * The cache receives this instance, which implements ResultCallback<ConfigInfo>, together with
     * the storage and the controller's logger.
     */
    val configCache = ConfigCache(
        this,
        dirConfig,
        controller.getLogger()
    )

    /**
     * This is built on first use, by update or handleResult. The HttpClient, AreaHost and
     * RetryPolicy services must be registered on the controller by then, or the `!!` throws
     * NullPointerException.
     */
    private val lazyUpdater: ConfigUpdater by lazy {
        val client = controller.getService(HttpClient::class.java)!!
        val logger = controller.getLogger()
        val areaHost = controller.getService(AreaHost::class.java)!!
        val retryPolicy = controller.getService(RetryPolicy::class.java)!!
        val requester = CheckUpdateRequester(client, controller.getLogger(), productId, matchConditions)
        ConfigUpdater(
            dirConfig,
            logger,
            configCache,
            client,
            areaHost,
            retryPolicy,
            requester,
            getSignatureKey(),
            this
        )
    }

    /**
     * configId, version and retryCount must all be non-null, or `!!` throws. Loader errors are
     * logged under the "TASK" tag.
     */
    override fun newLoader(configItem: ConfigItem): ConfigLoader {
        return ConfigLoader.create(
            this.configType,
            productId,
            configItem.configId!!,
            configItem.version!!,
            configItem.retryCount!!,
            matchConditions.appVersion,
            matchConditions.deviceId,
            controller,
            configCache
        ) {
            logError(msg = it, tag = "TASK")
        }

    }

    override fun trackEvent(
        context: Context,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        controller.trackEvent(
            context,
            categoryId,
            eventId,
            map
        )
    }

    /**
     * 检查更新
     */
    fun checkUpdate(
        context: Context,
        configId: String,
        isFromServer: Boolean
    ) {
        // Nothing happens unless the stored version is zero or less and TimeIntervalChecker
        // reports the id as not usable. In that case a local call records status -4 in the cache,
        // while a server-triggered call starts an update for this single id.
        if (dirConfig.getConfigVersion(configId) <= 0 && !TimeIntervalChecker.get().isUsable(configId)) {
            if (!isFromServer) {
                configCache.record(
                    type = 0,
                    configId = configId,
                    status = -4,
                    error = IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
                )
            } else {
                lazyUpdater.update(
                    context = context,
                    configCodes = listOf(configId)
                )
            }
        }
    }

    fun loadConfigs(
        context: Context,
        localConfigs: List<LocalConfig>,
        defaultConfigs: List<String>,
        callback: (List<ConfigInfo>, () -> Unit) -> Unit
    ) {
        // Default ids are invalidated first, then the verified asset configs are saved, and only
        // after that are the stored configs listed.
        this.configCache.invalidate(
            newConfigId = defaultConfigs
        )
        val assetConfigs = loadAssetConfigs(
            context = context,
            configList = localConfigs
        )
        this.configCache.save(
            newConfigs = assetConfigs
        )
        val mergedConfigs = mergeLocalConfigs()
        // The callback receives the listed configs plus a continuation. The cache merge happens
        // only if and when the callback invokes that continuation.
        callback.invoke(
            mergedConfigs
        ) {
            this.configCache.merge(
                newConfigs = mergedConfigs
            )
        }
    }

    /**
     * This touches lazyUpdater, so the first loaded result creates the updater if no update has
     * done so yet.
     */
    override fun onConfigLoaded(result: ConfigInfo) {
        lazyUpdater.handleResult(
            result.configId,
            result.storageType,
            result.configVersion
        )
    }

    private fun logError(
        msg: Any,
        tag: String = "DataSource"
    ) {
        controller.getLogger().error(
            tag,
            msg.toString(),
            null
        )
    }


    fun reportConfigState(
        configId: String,
        stateType: Int,
        errorCode: Int
    ) {
        // The argument order changes here: the controller takes the state type before the config
        // id.
        controller.setConfigState(
            stateType,
            configId,
            errorCode
        )
    }

    override fun onError(
        msg: String,
        throwable: Throwable
    ) {
        controller.reportError(
            msg,
            throwable
        )
    }

    override fun onLoadFailure(t: Throwable) {
        // Failures are only logged, not reported to the controller.
        logError("on config Data loaded failure: $t")
    }


    fun invalidateConfigs(
        configList: List<String>
    ) {
        // This delegates to the same cache invalidation that loadConfigs applies to default ids.
        configCache.invalidate(
            newConfigId = configList
        )
    }

    fun updateConfigs(
        context: Context,
        keyList: List<String>
    ): Boolean {
        // Ids already pending are dropped, and LinkedHashSet removes duplicates while keeping
        // first-seen order: with b pending, [a, b, a] becomes [a]. When nothing remains, no
        // request is made and the method returns false; otherwise it returns the updater's result.
        keyList.filterNot {
            configCache.pendingIds.contains(
                it
            )
        }.let {
            return if (it.isNullOrEmpty()) {
                false
            } else {
                lazyUpdater.update(
                    context = context,
                    configCodes = LinkedHashSet(it).toList()
                )
            }
        }
    }

    /**
     * 获取配置的追踪记录
     */
    private fun traceConfig(configId: String): ConfigTrace {
        // This is passed to AssetCheckTask as a function reference, so each check can read the
        // cache's trace for its config.
        return configCache.getTrace(
            configId = configId
        )
    }


    /**
     * 逐个对配置文件进行校验
     *
     * @param context 上下文
     * @param configList 本地配置列表
     * @return 校验通过并拷贝完成的配置列表
     */
    private fun loadAssetConfigs(
        context: Context,
        configList: List<LocalConfig>
    ): List<ConfigInfo> {
        // A CopyOnWriteArrayList collects the configs that passed verification and copying.
        val checkResultList = CopyOnWriteArrayList<ConfigInfo>()
        configList.forEach {
            // Each asset gets its own try block, so one failing asset is logged and reported to
            // the controller while the loop moves on to the next.
            try {

                val input = ByteArrayInputStream(it.bytes())

                val checkResult =
                    AssetCheckTask(
                        dirConfig = dirConfig,
                        input = input,
                        sign = getSignatureKey(),
                        traceConfig = this::traceConfig
                    ).execute()
                // A config that fails verification is skipped and left out of the returned list.
                if (!checkResult.isDataValid) {
                    logError(
                        "Local ConfigItem[${checkResult.updateConfig?.configId}] ," +
                                "$checkResult taskName:LocalSourceCloudTask checkFileFailed",
                        "Asset"
                    )
                    return@forEach
                }
                // Storage type 1 goes to database storage, 2 to file storage and 3 to the plugin
                // loader. Any other value copies nothing, but the config is still added below.
                when (checkResult.updateConfig!!.storageType) {
                    1 -> {
                        logError(
                            "Local unzip ConfigItem[${checkResult.updateConfig?.configId}] " +
                                    "and copy to database dir: $checkResult", "Asset"
                        )
                        DatabaseConfigTask(
                            dirConfig,
                            checkResult,
                            null
                        ).execute()
                    }
                    2 -> {
                        logError(
                            "Local unzip ConfigItem[${checkResult.updateConfig?.configId}] " +
                                    "and copy to file dir: $checkResult", "Asset"
                        )
                        FileConfigTask(
                            dirConfig,
                            checkResult,
                            null
                        ).execute()
                    }
                    3 -> {
                        logError(
                            "Local unzip ConfigItem[${checkResult.updateConfig?.configId}] " +
                                    "and copy to ZipFile dir: $checkResult", "Asset"
                        )
                        PluginConfigLoader(
                            dirConfig,
                            checkResult,
                            null
                        ).getPluginConfig()
                    }
                }
                checkResultList.add(checkResult.updateConfig!!)

            } catch (e: Exception) {
                logError("copy default assetConfigs failed: $e", "Asset")
                controller.reportError(e.message ?: "copy default assetConfigs failed: ", e)
            }
        }
        return checkResultList
    }


    private fun mergeLocalConfigs(): List<ConfigInfo> {
        logError(
            "start checkout local configFiles and do merge when duplicated.",
            "DataSource"
        )
        // If listing fails, the error is reported and an empty list is returned, so loadConfigs
        // still invokes its callback.
        val newConfigList = try {
            dirConfig.listLocalConfigs()
        } catch (e: Exception) {
            logError("checkUpdateRequest failed, reason is $e", "Request")
            controller.reportError(e.message ?: "", e)
            CopyOnWriteArrayList<ConfigInfo>()
        }

        logError(
            "refresh local configs and newConfigList is $newConfigList",
            "DataSource"
        )

        return newConfigList
    }

    private fun getSignatureKey(): String {
        // Test mode takes the key from TestEnv; otherwise a fixed hex-encoded key is used for
        // asset and update verification.
        return if (controller.isTestMode())
            TestEnv.cloudConfigSignatureKey()
        else
            "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"
    }

    fun cancelPendingRequests() {
        // This holds this instance's lock while it records status -4 for every id in pendingIds,
        // the same failure that checkUpdate records.
        synchronized(this) {
            this.configCache.pendingIds.forEach {
                configCache.record(
                    type = 0,
                    configId = it,
                    status = -4,
                    error = IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
                )
            }
        }
    }


}
