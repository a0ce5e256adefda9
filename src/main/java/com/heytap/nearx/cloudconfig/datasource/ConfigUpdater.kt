/*
 * Checks a remote service for newer versions of config items, then downloads, stores or deletes
 * each item and reports every outcome to a StateListener. checkUpdate hands the work to
 * TaskScheduler. requestUpdates skips codes already in flight, sends one request through
 * CheckUpdateRequester, validates the response and passes the returned items to processItems,
 * which compares each server version with the stored one. downloadConfig fetches and verifies one
 * item through SourceDownloader and stores it by type in a directory, the database or a plugin
 * directory. resultFlags collects this run's failure kinds, which requestUpdates turns into a
 * cached version and a retry-policy failure record, while requestingIds and downloadingIds track
 * codes being checked or downloaded.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import app.cache.Logger
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.cloudconfig.adapter.AreaHost
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.adapter.StateListener
import com.heytap.nearx.cloudconfig.bean.ConfigEntry
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.UpdateResponse
import com.heytap.nearx.cloudconfig.network.NetworkHelper
import com.heytap.nearx.cloudconfig.util.TaskScheduler
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.datasource.plugin.DatabaseWriter
import com.heytap.nearx.cloudconfig.datasource.plugin.DirectoryExtractor
import com.heytap.nearx.cloudconfig.plugin.PluginConfigLoader
import com.heytap.nearx.cloudconfig.datasource.plugin.SourceDownloader
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

class ConfigUpdater(
    private val dirConfig: ConfigStorage,
    private val logger: Logger,
    private val stateListener: StateListener,
    private val httpClient: HttpClient,
    private val areaHost: AreaHost,
    private val iRetryPolicy: RetryPolicy,
    private val checkUpdateRequest: CheckUpdateRequester,
    private val signatureKey: String,
    private val iLogic: ConfigLogic
) {
    /**
     * Writes at debug level under the given tag; the message is turned into text with toString, so
     * any object can be passed.
     */
    private fun log(message: Any, tag: String) {
        logger.debug(tag, message.toString(), null)
    }

    /**
     * Failure kinds appended by downloadConfig and read by requestUpdates after processItems; as a
     * list it can hold the same flag many times, and only whether 1 is present matters.
     */
    private val resultFlags = CopyOnWriteArrayList<Int>()
    /**
     * Codes whose update check is in flight; requestUpdates checks and changes it only while
     * synchronized on the set itself, so overlapping calls do not send the same code twice.
     */
    private val requestingIds = CopyOnWriteArraySet<String?>()
    /**
     * Codes whose download has started; processItems adds to it and removeDownloading removes from
     * it, both under lock.
     */
    private val downloadingIds = CopyOnWriteArrayList<String>()
    /**
     * Zero-length array used only as the monitor for downloadingIds.
     */
    private val lock = ByteArray(0)

    /**
     * Drops configId from the downloading list; the contains check and the removal run under lock,
     * keeping them consistent with additions in processItems. An absent code is ignored.
     */
    fun removeDownloading(configId: String, type: Int, version: Int) {
        synchronized(lock) {
            if (downloadingIds.contains(configId)) {
                downloadingIds.remove(configId)
            }
        }
    }

    /**
     * Returns true at once; filtering, version lookup and the request all run later on
     * TaskScheduler, so the result says nothing about whether the check succeeded.
     */
    fun checkUpdate(context: Context, keyList: List<String>): Boolean {
        TaskScheduler.execute(
            Runnable {
                // Null or empty keys are dropped so no entry carries an empty code.
                val validCodes = mutableListOf<String>()
                keyList.forEach {
                    if(!it.isNullOrEmpty()) validCodes.add(it)
                }
                // Each entry pairs a code with its version as stored in dirConfig.
                val configEntries: List<ConfigEntry> = validCodes.map { ConfigEntry(it, getConfigVersion(it)) }
                val requestHost = areaHost.host()
                // Without a host no request is sent: listeners get the current network type, every
                // entry gets error -101, and the retry policy records a failure.
                if (requestHost.isNullOrEmpty()) {
                    stateListener.onCheckUpdateFailed(NetworkHelper.getNetworkType(context))
                    reportUpdateError(configEntries)
                } else {
                    requestUpdates(context, configEntries)
                }
            }
        )
        return true
    }

    private fun getConfigVersion(configCode: String): Int {
        return dirConfig.getConfigVersion(configCode)
    }

    /**
     * Reported with error -2; a missing type is sent as 0.
     */
    private fun reportIllegalConfig(configCode: String, configType: Int?) {
        val errorInfo =
            "非法的产品id 或 配置项code [" + configCode + "]，请检查配置后台对应配置项是否正确！！"
        logger.info("DataSource", errorInfo)
        stateListener.onConfigError(
            configType ?: 0,
            configCode,
            -2,
            IllegalArgumentException(errorInfo)
        )
    }

    /**
     * Records one failure with the retry policy, stamped with the current time in milliseconds,
     * then reports -101 for every entry; an empty list still records the failure.
     */
    private fun reportUpdateError(configEntries: List<ConfigEntry>) {
        val errorInfo = System.currentTimeMillis().toString()
        iRetryPolicy.recordFailure(errorInfo)
        for (it in configEntries) {
            stateListener.onConfigError(
                0, it.code!!, -101,
                IllegalStateException("配置项 ：${it.code} 请求检查更新出错.....")
            )
        }
    }

    /**
     * Error -5: the server version is already present locally.
     */
    private fun reportAlreadyExists(configItem: ConfigItem) {
        stateListener.onConfigError(
            configItem.type!!, configItem.code!!, -5,
            IllegalArgumentException("配置项已存在。")
        )
    }

    /**
     * Error -8; localVersion appears only in the message text.
     */
    private fun reportDisabled(configItem: ConfigItem, localVersion: Int) {
        val localModuleIsDisabled =
            "后台已删除停用配置，配置项code [" + configItem.code!! + "]，配置项Version [" + localVersion +
                    "]，请检查对应配置项是否正确！！"
        stateListener.onConfigError(
            configItem.type!!, configItem.code!!, -8,
            IllegalArgumentException(localModuleIsDisabled)
        )
    }

    /**
     * Downloads one item and stores it by type: 2 in a directory, 1 in the database, 3 in a plugin
     * directory, any other type is only logged. Returns true only when trace.isCancelled is true
     * once the work is done; every other path reports trace.resultCode to the listener and may add
     * to resultFlags. Every path past the Wi-Fi check records trace extras as an event when they
     * exist.
     */
    private fun downloadConfig(context: Context, configItem: ConfigItem): Boolean {
        var result = false
        val networkType = NetworkHelper.getNetworkType(context)
        val trace = iLogic.createTrace(configItem)
        val tag = "Down[" + configItem.code + ']'

        // network status check
        log("检查网络状态: 当前为「" + (if (configItem.networkLimit == 1) "仅Wifi下载" else "有网络均可下载") + '」', tag)
        // networkLimit 1 means Wi-Fi only: on any network type other than WIFI this fails with -12
        // before any download, adds flag 1 and returns false without recording trace extras.
        if (configItem.networkLimit == 1 && (networkType != "WIFI")) {
            // wifi 限制
            resultFlags.add(1)
            trace.resultCode = -12
            stateListener.onConfigError(
                configItem.type!!, configItem.code!!, trace.resultCode,
                IllegalStateException("当前设备网络类型 [" + networkType + "] 与下载配置项：" + configItem.code + "" +
                        " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络...")
            )
            return false
        } else {
            try{
                // The connect timeout comes from the retry policy, converted to Int.
                val connectTimeout = iRetryPolicy.timeout().toInt()
                val sourceDownloader =
                    SourceDownloader(
                        dirConfig,
                        httpClient,
                        trace,
                        configItem,
                        signatureKey,
                        connectTimeout
                    )
                val downloadPiece = sourceDownloader.download()
                //parse config
                if(downloadPiece.isDataValid){
                    log("配置项 [" + downloadPiece.updateConfig?.name + "]下载校验成功，文件目录为: " + downloadPiece.tempConfigFile, tag)
                    if (configItem.type != null && configItem.type == 2) {
                        log(
                            "解压配置项[" + downloadPiece.updateConfig?.name + "] 并存放至文件目录",
                            tag
                        )
                        // 文件方式存储
                        DirectoryExtractor(dirConfig, downloadPiece, trace).extract()
                    } else if (configItem.type != null && configItem.type == 1) {
                        log("解压配置项[" + downloadPiece.updateConfig?.name + "] 并存放至 数据库", tag)
                        DatabaseWriter(dirConfig, downloadPiece , trace).save()
                    } else if (configItem.type != null && configItem.type == 3) {
                        log("解压配置项[" + downloadPiece.updateConfig?.name + "] 存放至插件包目录", tag)
                        // 插件包方式存储
                        PluginConfigLoader(dirConfig, downloadPiece , trace).getPluginConfig()
                    } else {
                        log("未知的配置项" + downloadPiece.updateConfig?.name + "]，解压失败", tag)
                    }
                } else {
                    log("配置项 [" + downloadPiece.updateConfig?.name + "] 下载失败...", tag)
                }
            } catch (t: Throwable){
                // trace.onError receives the first throwable; if onError itself throws, the same
                // failure reporting runs and the throwable from onError is rethrown, which
                // requestUpdates catches only if it is an Exception.
                try{
                    trace.onError(t)
                } catch (t: Throwable) {
                    if(!trace.isCancelled){
                        stateListener.onConfigError(
                            configItem.type!!, configItem.code!!, trace.resultCode,
                            IllegalStateException("下载失败异常配置项：" + configItem.code + ", 错误信息 ：message-> " + trace.message)
                        )
                        val networkTypeAtError =  NetworkHelper.getNetworkType(context)
                        log("cloudConfig:[" + configItem.code + "].... 下载失败了,当前网络状态：" + networkTypeAtError, tag)
                        if ("UNKNOWN" == networkTypeAtError) {
                            resultFlags.add(0)
                        }
                        if ("WIFI" == networkTypeAtError && configItem.networkLimit == 1) {
                            resultFlags.add(1)
                        }
                    }
                    val extras: Map<String, String>? = trace.extras(context)
                    if (extras != null) {
                        iLogic.recordEvent(context, "10010", "10011", extras)
                    }
                    throw t
                }
                // Reached when onError returned normally: reports unless cancelled, then returns
                // false whether or not the trace is cancelled.
                if(!trace.isCancelled){
                    stateListener.onConfigError(
                        configItem.type!!, configItem.code!!, trace.resultCode,
                        IllegalStateException("下载失败异常配置项：" + configItem.code + ", 错误信息 ：message-> " + trace.message)
                    )
                    val networkTypeAtError =  NetworkHelper.getNetworkType(context)
                    log("cloudConfig:[" + configItem.code + "].... 下载失败了,当前网络状态：" + networkTypeAtError, tag)
                    if ("UNKNOWN" == networkTypeAtError) {
                        resultFlags.add(0)
                    }
                    if ("WIFI" == networkTypeAtError && configItem.networkLimit == 1) {
                        resultFlags.add(1)
                    }
                }
                val extras: Map<String, String>? = trace.extras(context)
                if (extras != null) {
                    iLogic.recordEvent(context, "10010", "10011", extras)
                }
                return false
            }
        }

        // After a download attempt, a trace that is not cancelled counts as failure; a cancelled
        // trace is the only case that yields true.
        if(!trace.isCancelled){
            stateListener.onConfigError(
                configItem.type!!, configItem.code!!, trace.resultCode,
                IllegalStateException("下载失败异常配置项：" + configItem.code + ", 错误信息 ：message-> " + trace.message)
            )
            // The network type is read again because it may differ from the one read before the
            // download.
            val networkTypeAtError =  NetworkHelper.getNetworkType(context)
            log("cloudConfig:[" + configItem.code + "].... 下载失败了,当前网络状态：" + networkTypeAtError, tag)
            // UNKNOWN adds flag 0; a Wi-Fi-only item failing on WIFI adds flag 1, which
            // requestUpdates later turns into cached version 1.
            if ("UNKNOWN" == networkTypeAtError) {
                resultFlags.add(0)
            }
            if ("WIFI" == networkTypeAtError && configItem.networkLimit == 1) {
                resultFlags.add(1)
            }
        } else {
            result = true
        }
        val extras: Map<String, String>? = trace.extras(context)
        if (extras != null) {
            iLogic.recordEvent(context, "10010", "10011", extras)
        }
        return result
    }

    /**
     * Reports -11 for the first requested code missing from the response and returns false, so at
     * most one error is reported. Null or empty configs pass, and extra codes in the response are
     * allowed. Example: request [a, b], response [a] reports -11 for b and returns false.
     */
    private fun checkResponse(configEntries: List<ConfigEntry>, response: UpdateResponse): Boolean {
        val responseConfigCodes = CopyOnWriteArrayList<String>()
        if (!response.configs.isNullOrEmpty()) {
            response.configs!!.forEach {
                responseConfigCodes.add(it.code!!)
            }
            for (it in configEntries) {
                if (!responseConfigCodes.contains(it.code)) {
                    stateListener.onConfigError(
                        0, it.code!!, -11,
                        IllegalStateException("response config_code:$responseConfigCodes no match request config_code:${it.code}, response data:${response.configs}")
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Runs one check cycle on the calling thread; any Exception from the request or from
     * processing is logged and passed to iLogic.handleException instead of escaping.
     */
    private fun requestUpdates(context: Context, configEntries: List<ConfigEntry>) {
        try {
            val realUpdateConfigEntries = ArrayList<ConfigEntry>()
            // Check and add happen under one lock on requestingIds, so a code already being
            // checked by another call is skipped; if every code is in flight, nothing is sent.
            synchronized(requestingIds) {
                configEntries.forEach {
                    if(!requestingIds.contains(it.code)){
                        realUpdateConfigEntries.add(it)
                    }
                }
                if(realUpdateConfigEntries.isEmpty()){
                    return
                }
                // Listeners get onConfigChecking for each code as it is marked.
                requestingIds.addAll(realUpdateConfigEntries.map { configEntry: ConfigEntry ->
                    stateListener.onConfigChecking(configEntry.code.toString())
                    configEntry.code
                })
            }
            log("will checking $realUpdateConfigEntries", "Request")
            val updateResponse = try { checkUpdateRequest.requestUpdate(
                areaHost.host(),
                realUpdateConfigEntries,
                dirConfig.conditionsDimen
            ) } finally {
            // The codes are released as soon as the request returns or throws, before the
            // response is checked.
            synchronized(requestingIds){
                requestingIds.removeAll(realUpdateConfigEntries.map { configEntry: ConfigEntry ->
                    configEntry.code
                })
            }
            }
            // A response that fails checkResponse is dropped without updating versions or
            // recording a retry failure.
            if (checkResponse(realUpdateConfigEntries, updateResponse)) {
                if (updateResponse.code != null && updateResponse.code == 200) {
                    // A 200 with no configs still reports -101 for every entry and records a
                    // failure, but a positive maxVersion is stored.
                    if (updateResponse.configs.isNullOrEmpty()) {
                        log("config update list is empty, need not to pull new configs", "Request")
                        reportUpdateError(realUpdateConfigEntries)
                        if(updateResponse.maxVersion != null){
                            if(updateResponse.maxVersion > 0) {
                                // 更新
                                dirConfig.updateProductVersion(updateResponse.maxVersion)
                            }
                        }
                    } else {
                        // Items are processed only when maxVersion is positive; on success
                        // maxVersion is stored, the cached version becomes -1 and the retry policy
                        // is reset.
                        if (updateResponse.maxVersion != null && updateResponse.maxVersion > 0) {
                            resultFlags.clear()
                            if (processItems(context, updateResponse.configs!!)) {
                                dirConfig.updateProductVersion(updateResponse.maxVersion)
                                dirConfig.setCachedVersion(-1)
                                iRetryPolicy.reset()
                            } else {
                                // A flag of 1 is added when the Wi-Fi-only rule blocked a download
                                // or a Wi-Fi-only item failed on Wi-Fi, and 0 when the network
                                // type was UNKNOWN. The cached version records which kind of
                                // failure happened. resultFlags is cleared before the items are
                                // processed, so only this run's flags count.
                                if (resultFlags.contains(1)) {
                                    dirConfig.setCachedVersion(1)
                                } else {
                                    dirConfig.setCachedVersion(0)
                                }
                                // The failure is recorded unless the cached version is 1 and
                                // testMode is on, so in test mode a Wi-Fi-related failure does not
                                // count toward retries.
                                if (dirConfig.cachedVersion != 1 || !dirConfig.testMode) {
                                    val errorInfo: String = System.currentTimeMillis().toString()
                                    iRetryPolicy.recordFailure(errorInfo)
                                }
                            }
                            // Runs whether processItems succeeded or failed.
                            dirConfig.deleteOtherConditions()
                        } else {
                            // With maxVersion null or not positive nothing is downloaded; only
                            // items whose version is 0 or less are passed to reportIllegalConfig.
                            log("unavailable checkUpdate Request, maxVersion is 0", "Request")
                            //错误的配置

                            val illegalConfigs = updateResponse.configs!!
                                .filter { it.version!! <= 0}
                            illegalConfigs.forEach {
                                reportIllegalConfig(it.code!!, it.type)
                            }
                        }
                    }
                } else {
                    // Any code other than 200, including null, reports -101 for every entry and
                    // records a failure.
                    log("request failed, errorCode is ${updateResponse.code}. please check network , request params or server response", "Request")
                    reportUpdateError(realUpdateConfigEntries)
                }
            }
        } catch (e: Exception) {
            log("checkUpdateRequest failed, reason is $e", "Request")
            iLogic.handleException(e.message ?: "", e)
        }
    }


    /**
     * Compares each server version with the stored one and downloads, deletes or reports the item.
     * Returns false if any started download failed; skipped, reported or deleted items leave the
     * result unchanged, and an empty list gives true.
     */
    private fun processItems(context: Context, items: List<ConfigItem>): Boolean {
        var flag = true
        items.forEach {
            val mapFromLocal: Int = it.version ?: 0
            val namekeyFromLocal = it.code!!
            val storageVersion = getConfigVersion(namekeyFromLocal)
            if (mapFromLocal > 0) {
                // Examples: stored 5, server 5 gives -5; stored 7, server 5 gives -5 for any type
                // except 3, which gets -8; stored 3, server 5 starts a download.
                if (storageVersion == mapFromLocal || storageVersion > mapFromLocal && it.type != 3) {
                    reportAlreadyExists(it)
                } else if (storageVersion > mapFromLocal) {
                    reportDisabled(it, storageVersion)
                } else {
                    log("start download ConfigItem: $it", "Down[" + it.code + ']')
                    stateListener.onConfigDownloadStart(
                        it.type!!,
                        it.code!!,
                        mapFromLocal
                    )
                    // Marked as downloading before downloadConfig runs; removal is left to
                    // removeDownloading.
                    synchronized(lock) {
                        downloadingIds.add(it.code!!)
                    }
                    // and is an infix function, not a short-circuit operator, so each later
                    // download still runs after an earlier one fails.
                    flag = flag and downloadConfig(context, it)
                }
            } else if (mapFromLocal == -1) {
                if (it.type == 3) {
                    reportDisabled(it, storageVersion)
                } else {
                    val version = getConfigVersion(namekeyFromLocal)
                    // The path is built from the code, the stored version and the type.
                    val configFile = File(
                        ConfigPathProvider.configFilePath(
                            dirConfig,
                            namekeyFromLocal,
                            version,
                            it.type!!
                        )
                    )
                    // deleteOldConfigFiles receives the current file, and listeners get
                    // onConfigDeleted with version -1 and its path; if the file does not exist, -8
                    // is reported with -1 as the version.
                    if (configFile.exists()) {
                        dirConfig.deleteOldConfigFiles(
                            namekeyFromLocal,
                            it.type!!,
                            configFile
                        )
                        log("start delete local ConfigItem: $configFile", "Clean")
                        stateListener.onConfigDeleted(
                            it.type!!,
                            it.code!!,
                            mapFromLocal,
                            configFile.path
                        )
                    } else {
                        log("unavailable module was found $namekeyFromLocal", "Clean")
                        reportDisabled(it, mapFromLocal)
                    }
                }
            } else if (mapFromLocal == -2) {
                reportIllegalConfig(it.code!!, it.type)
            } else if (mapFromLocal == 0) {
                val localModuleIsDisabled =
                    "后台已停用配置，配置项code [$namekeyFromLocal]，请检查对应配置项是否正确！！"
                logger.info("DataSource", localModuleIsDisabled)
                stateListener.onConfigError(
                    it.type ?: 0, it.code!!, -3,
                    IllegalArgumentException(localModuleIsDisabled)
                )
            }
        }
        return flag
    }

}
