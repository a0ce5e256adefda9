/*
 * Loads a plugin config from a downloaded gzip file by unpacking it into a plugin directory and
 * checking the files there against the TapManifest inside it. load() first calls
 * prepareConfigFile, which gunzips the temp file to a temp path and unzips that into the plugin
 * directory. It then calls readPluginConfig to parse the manifest and verify each other file's
 * MD5, and releaseFile when plugins were found. Both paths come from the ConfigPathProvider, keyed
 * by the name and version of data.updateConfig. An AtomicBoolean is set when unpacking starts and
 * cleared only in releaseFile.
 */
package com.heytap.nearx.cloudconfig.plugin

import com.heytap.nearx.cloudconfig.adapter.ConfigDataSource
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.PluginConfig
import com.heytap.nearx.cloudconfig.bean.buffer
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.sink
import com.heytap.nearx.cloudconfig.bean.source
import com.heytap.nearx.cloudconfig.listener.DownloadCallback
import com.heytap.nearx.cloudconfig.util.FileTool
import okio.BufferedSink
import java.io.File
import java.io.FileFilter
import java.sql.SQLException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class PluginConfigLoader(
  private val dirConfig: ConfigPathProvider,
  private val data: SourceDownResult,
  private val callback: DownloadCallback?
) : ConfigDataSource {

  /**
   * Matches only files named exactly TapManifest.
   */
  private object ManifestFileFilter : FileFilter {
    override fun accept(file: File) = file.name == "TapManifest"
  }

  private val isDownloading = AtomicBoolean(false)
  /**
   * The first access throws if data.updateConfig is null, and every path getter goes through it.
   */
  private val configInfoLazy by lazy { data.updateConfig!! }
  private val resultTypeLazy by lazy {
    object :
      ResultProvider<SourceDownResult, PluginConfig>(this@PluginConfigLoader) {}
  }

  /**
   * Reports status 3, makes the file writable and clears the unpack flag so later calls may unpack
   * again, then reports status 4 with the path if it is readable.
   */
  private fun releaseFile(file: File) {
    if (file.exists()) {
      callback?.onStatus(3)
      try {
        file.setWritable(true)
        isDownloading.set(false)
        if (file.canRead())
          callback?.onStatus(4, file.absolutePath)
      } catch (e: SQLException) {
        callback?.onError(e)
      }
    }
  }

  /**
   * Returns the plugin directory on every path; unpacking happens only for valid data.
   */
  private fun prepareConfigFile(result: SourceDownResult): File {
    val tempDir = File(tempDirPath)
    val pluginDir = File(dirPath)
    // Created up front so the returned directory exists even when nothing is unpacked.
    if (!pluginDir.exists()) {
      pluginDir.mkdirs()
    }
    if (result.isDataValid) {
      callback?.onStatus(2)
      // Unpacking already running: drop the new temp file and reuse the plugin directory
      if (!isDownloading.compareAndSet(false, true) && tempDir.exists()) {
        if (File(result.tempConfigFile).exists()) {
          File(result.tempConfigFile).delete()
        }
        return pluginDir
      }
      try {
        val sink: BufferedSink = tempDir.sink().buffer()
        val source = File(result.tempConfigFile!!).source().gzip()
        sink.writeAll(source)
        sink.flush()
        sink.close()
        source.close()
        File(result.tempConfigFile).delete()
        // The temp archive is deleted only when unzipping succeeds, so a failed unzip leaves it on
        // disk.
        if (FileTool.unzipFile(tempDir, pluginDir, callback)) {
          tempDir.delete()
        }
      } catch (e: Exception) {
        callback?.onError(e)
      }
    }
    return pluginDir
  }

  /**
   * Recomputed from configInfo on each access; the name gets the suffix "_plugin_temp".
   */
  private val tempDirPath: String
    get() = dirConfig.getPath(configInfo.configName + "_plugin_temp", configInfo.version, 2)
  private val dirPath: String
    get() = dirConfig.getPath(configInfo.configName, configInfo.version, 3)
  private val configInfo: ConfigInfo
    get() = configInfoLazy
  private val resultType: ResultProvider<SourceDownResult, PluginConfig>
    get() = resultTypeLazy
  val result: PluginConfig
    get() = resultType.provide()
  /**
   * Each read runs a full load, including unpacking and MD5 checks.
   */
  override val config: PluginConfig
    get() = load()

  /**
   * Returns an empty PluginConfig if the path is missing or not a directory, the manifest is
   * unreadable or empty or lists no plugins, or any plugin lacks an MD5.
   */
  private fun readPluginConfig(file: File): PluginConfig {
    val pluginFilesMd5Info = CopyOnWriteArrayList<String>()
    if (!file.exists() || !file.isDirectory) {
      return PluginConfig()
    }
    val manifestFiles = file.listFiles(ManifestFileFilter)
    val manifestFile = manifestFiles?.firstOrNull()
    val pluginConfig =
        if (manifestFile != null && manifestFile.canRead())
          manifestFile.readBytes().takeIf { it.isNotEmpty() }?.let {
            PluginConfig.fromBytes(it)
          } ?: PluginConfig()
        else PluginConfig()
    if (pluginConfig.plugins.isNotEmpty()) {
      pluginConfig.plugins.forEachIndexed { _, pluginInfo ->
        if (!pluginInfo.md5.isNullOrEmpty()) {
          pluginFilesMd5Info.add(pluginInfo.md5!!)
        } else {
          callback?.onError(
              RuntimeException(
                  "TapManifest中${pluginInfo.name}插件文件MD5值为空...请检查TapManifest文件!"))
          return PluginConfig()
        }
      }
    } else {
      return PluginConfig()
    }
    // For example, if the manifest lists MD5s a and b and the directory holds files hashing to a
    // and c, the c file fails: status -6 and an error are reported and an empty config is
    // returned.
    file.listFiles()?.filter { it.name != "TapManifest" }?.forEachIndexed { index, pluginFile ->
      val fileMd5 = FileTool.fileMd5(pluginFile)
      if (!pluginFilesMd5Info.contains(fileMd5)) {
        callback?.onStatus(-6)
        callback?.onError(
            RuntimeException("${pluginFile.name}文件MD5值校验失败，${pluginFile
                .name} MD5：$fileMd5 PluginInfo MD5：$pluginFilesMd5Info ...请检查插件文件！"))
        return PluginConfig()
      }
    }
    return pluginConfig
  }

  override fun load(): PluginConfig {
    val file = prepareConfigFile(data)
    val pluginConfig = readPluginConfig(file)
    // Only a non-empty result releases the file, so the unpack flag stays set after an empty read.
    if (pluginConfig.plugins.isNotEmpty()) {
      releaseFile(file)
    }
    return pluginConfig
  }
}
