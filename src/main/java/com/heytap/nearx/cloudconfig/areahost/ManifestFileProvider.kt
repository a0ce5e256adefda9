/*
 * Exposes a plugin configuration directory. queryManifests decodes the directory's manifest and
 * pairs each listed plugin with a matching file, while track and setFileListener hand the
 * directory to a single listener. configDir starts as the traced path and is replaced by track
 * whenever that path exists. Status entries chosen from negative progress values take precedence
 * over reading the directory.
 */
package com.heytap.nearx.cloudconfig.areahost

import com.heytap.nearx.cloudconfig.adapter.ConfigTracer
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.PluginConfig
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.RequestParams
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ManifestFileProvider(private val configTrace: ConfigTrace) : ConfigTracer<PluginConfig> {
    private var configDir: File = File(configTrace.configPath)
    private val configId: String = configTrace.configId
    private var fileListener: ((configId: String, configFile: File) -> Unit)? = null

    /**
     * Setting the same listener again does nothing; a new one is notified at once when the trace
     * is ready or updated.
     */
    fun setFileListener(fileListener: (configId: String, configFile: File) -> Unit) {
        if (this.fileListener != fileListener) {
            this.fileListener = fileListener
            if (ConfigStates.isReady(configTrace.state) || ConfigStates.isUpdated(configTrace.state)) {
                notifyListener()
            }
        }
    }

    /**
     * Returns one of three results: a single status entry, the decoded manifest with resolved
     * plugin paths, or one default PluginConfig when the directory is missing.
     */
    fun queryManifests(queryParams: RequestParams): List<PluginConfig> {
        val pluginConfigs: MutableList<PluginConfig> = CopyOnWriteArrayList()
        // injects refers to the same list, so a status entry added by appendStatusManifest makes
        // it non-empty and the directory is never scanned.
        var injects: List<PluginConfig> = pluginConfigs
        val fileMap = ConcurrentHashMap<String, String>()
        val pluginManifests = CopyOnWriteArrayList<PluginInfo>()
        appendStatusManifest(pluginConfigs)
        if (injects.isEmpty()) {
            if (configDir?.exists() == true && configDir.isDirectory) {
                configDir.listFiles()?.forEach {
                    // Names are unique within a directory, so at most one manifest is decoded; all
                    // other files are indexed by name to absolute path.
                    if (it.name == "TapManifest") {
                        val bytes = it.readBytes()
                        if (it.canRead() && bytes.isNotEmpty()) {
                            pluginConfigs.add(PluginConfig.decode(bytes))
                        }
                    } else {
                        fileMap[it.name] = it.absolutePath
                    }
                }
                // With no manifest or an empty one, the empty list is returned.
                if (pluginConfigs.isNotEmpty()) {
                pluginConfigs[0].pluginList.forEachIndexed { _, item ->
                    val map = fileMap.filter {
                        // This is a prefix match: plugin "abc" matches both "abc.apk" and
                        // "abcd.apk". When several files match, which one is picked depends on map
                        // iteration order.
                        it.key.startsWith(item.pluginName!!)
                    }
                    // A plugin whose file is missing is left out.
                    val path = map.values.firstOrNull() ?: return@forEachIndexed
                    pluginManifests.add(item.copy(pluginName = item.pluginName, pluginLabel = item.pluginLabel, pluginVersionCode = item.pluginVersionCode, filePath = path))
                }
                // The first entry is rebuilt with only the plugins whose files were found, and the
                // last two arguments are set to true and 0.
                pluginConfigs[0] = pluginConfigs[0].copy(pluginConfigs[0].configId, pluginConfigs[0].configVersion, pluginManifests, pluginConfigs[0].metadata, true, 0)
                }
            } else {
                // A missing directory or a plain file yields a default PluginConfig instead of an
                // empty list.
                injects = listOf(PluginConfig())
            }
        }
        return injects
    }

    private fun notifyListener() {
        fileListener?.invoke(configId, configDir)
    }

    override fun track(configId: String, status: Int, moduleName: String) {
        val configPath = configTrace.configPath
        val fileDir = File(configPath)
        // Only a call for this provider's own configId whose traced path exists updates configDir
        // and notifies; status is not consulted.
        if (configTrace.configId == configId) {
            if (fileDir.exists()) {
                configDir = fileDir
                notifyListener()
            }
        }
    }

    private fun appendStatusManifest(pluginManifests: MutableList<PluginConfig>) {

        // Progress -8 and -1 keep the current version, -3 and -2 store -2 and -3 as the version,
        // and any other progress adds nothing.
        when (configTrace.progress) {
            -8 -> pluginManifests.add(PluginConfig(configId, configTrace.configVersion, emptyList(), null, false, 1))
            -3 -> pluginManifests.add(PluginConfig(configId, -2, emptyList(), null, false, 1))
            -2 -> pluginManifests.add(PluginConfig(configId, -3, emptyList(), null, false, 2))
            -1 -> pluginManifests.add(PluginConfig(configId, configTrace.configVersion, emptyList(), null, false, 1))
        }
    }
}
