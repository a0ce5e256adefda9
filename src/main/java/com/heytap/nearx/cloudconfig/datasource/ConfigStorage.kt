/*
 * Manages local storage for cloud configs, scoped by product, process and a hash of the conditions
 * string, across SharedPreferences, SQLite databases and a directory tree. processKey and
 * conditionsKey are built once and reused to name each space, so getFilePath, listLocalConfigs and
 * the delete methods all agree on names. listLocalConfigs scans both file and database spaces,
 * keeps the newest version of each configId and deletes older copies as it goes.
 * deleteOtherConditions removes every space of the same process whose conditions key differs from
 * the current one.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.cache.Logger
import app.text.TextHelper
import com.heytap.nearx.cloudconfig.ConfigEnvironment
import com.heytap.nearx.cloudconfig.adapter.ConfigPathProvider
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.util.LogUtil
import com.heytap.nearx.cloudconfig.util.ProcessUtil
import com.heytap.nearx.cloudconfig.util.md5SpectralCoefficient
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 配置本地存储空间管理类
 *
 * 包含了相应于 [ConfigEnvironment] 范围内的配置的所有存储空间：
 * - SharedPreferences配置文件
 * - sqlite空间
 * - tempDir临时文件保存路径（file空间）
 * - filesDir本地持久空间（file空间）
 *
 * 存储策略：
 * ```
 * configDir (configRootDir/${processKey} 或 context.getDir(${processKey}))
 * ├── ${conditionsKey1}           (sub directory[rootDir1])
 * |   ├── temp                    (sub directory[tempDir])
 * |   │   ├── Nearx_${configId}@${version}_${uuid}_${endfix}  <-- temp download space
 * |   │   └── ...
 * |   ├── files                   (sub directory[filesDir])
 * |   │   ├── Nearx_${configId}@${version}  <-- store new config space
 * |   │   └── ...
 * ├── ${conditionsKey2}           (sub directory[rootDir2])
 * |   ├── ...
 * └── ...
 *
 * databases
 * ├── Nearx_${processKey}_${conditionsKey}_${configId}@${version}  <-- store new config space
 * └── ...  (sqlite file)
 * ```
 */
internal class ConfigStorage(private val context: Context, env: ConfigEnvironment, productId: String, configRootDir: String,
                             conditions: String, private val logger: Logger?, val testMode: Boolean,
                             processName: String) : ConfigPathProvider {

    var cachedVersion = -1

    /**
     * The conditions hash becomes the per-condition directory name and part of every database and
     * prefs name, so a change in conditions points the storage at fresh spaces.
     */
    private val conditionsKey = TextHelper.newBuilder("Nearx").append(md5SpectralCoefficient(conditions)).toString()

    private val processKey: String

    init {
        // An empty processName falls back to ProcessUtil's lookup of the current process.
        val currentProcess = if (processName.isNotEmpty()) processName else ProcessUtil.getProcessName(context)
        LogUtil.debug("DirConfig", "mProcessName :   $currentProcess")
        // For example productId "p1" in process "com.app" gives "p1_com.app", with "_test"
        // appended when the environment reports isTapTapTest.
        processKey = StringBuilder().append("${productId}_$currentProcess")
                .append(if (env.isTapTapTest()) "_test" else "").toString()
    }

    /**
     * Prefix of every database name for this process and condition; listLocalConfigs matches on it
     * and parseConfigName strips it to get "configId@version".
     */
    private val filePrefix = TextHelper.newBuilder("Nearx_").append(processKey).append('_').append(conditionsKey).append('_').toString()

    /**
     * The process key is hashed here, so deleteOtherConditions finds sibling prefs by the shared
     * "CloudConfig@Nearx_<hash>_" start.
     */
    private val prefsName = TextHelper.newBuilder("CloudConfig@Nearx_").append(md5SpectralCoefficient(processKey)).append('_').append(conditionsKey).toString()

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    /**
     * From API 24 the path is built from dataDir; earlier it searches the parent of filesDir, and
     * null from not finding it or from an exception makes deleteOtherConditions skip prefs
     * cleanup.
     */
    private val sharedPrefsDir: File? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File(context.dataDir, "shared_prefs")
        } else {
            try {
                context.filesDir.parentFile?.listFiles(FileFilter { file ->
                    file.isDirectory && file.name == "shared_prefs"
                })?.firstOrNull()
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Both values read 0 until a value is written under their key.
     */
    val productVersion: Int get() = prefs.getInt(FLAG_KEY_PRODUCT_VERSION, 0)
    val conditionsDimen: Int get() = prefs.getInt(FLAG_KEY_CONDITIONS_DIMEN, 0)

    /**
     * A non-empty configRootDir is used only if configRootDir/processKey exists or can be created;
     * otherwise the app-private dir named by processKey is used.
     */
    private val configDir: File by lazy {
        if (configRootDir.isNotEmpty()) {
            val root = configRootDir + File.separator + processKey
            File(root).also {
                if (it.exists() || it.mkdirs()) {
                    return@lazy it
                } else {
                    logMessage("create Dir[$it] failed.., use Default Dir")
                }
            }
        }
        context.getDir(processKey, Context.MODE_PRIVATE)
    }
    /**
     * One subdirectory per conditionsKey, holding the temp and files spaces.
     */
    private val rootDir: File by lazy {
        File(configDir.toString() + File.separator + conditionsKey).also {
            if (!it.exists()) {
                it.mkdir()
            }
        }
    }
    /** 临时下载目录 */
    private fun getTempDir(): File {
        // Existence is checked on every call, so the temp directory is recreated if it was removed
        // since the last download.
        return File(TextHelper.appendTwoStrings(StringBuilder().append(rootDir) , File.separator , "temp")).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }
    private val tempDir: File by lazy {
        File(TextHelper.appendTwoStrings(StringBuilder().append(rootDir), File.separator, "temp")).also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
    }
    /**
     * Persistent file space scanned by listLocalConfigs for names matching namePattern.
     */
    private val filesDir: File by lazy {
        File(TextHelper.appendTwoStrings(StringBuilder().append(rootDir) , File.separator , "files")).also {
            if (!it.exists()) {
                it.mkdir()
            }
        }
    }

    /**
     * 根据存储类型返回相应模块的保存路径：
     * type 为 1 时是sqlite空间，为 2、3 时是file空间，其他为临时下载文件
     */
    override fun getFilePath(configId: String, version: Int, type: Int, endfix: String): String =
        "$configId@$version".let {
            // For configId "a", version 3: type 1 gives the database path filePrefix + "a@3", type
            // 2 gives filesDir/Nearx_a@3, and other types add a random UUID and endfix so each
            // temp path is unique.
            when (type) {
                1 -> context.getDatabasePath(filePrefix + it).absolutePath
                2 -> StringBuilder().append(filesDir).append(File.separator).append("Nearx_").append(it).toString()
                3 -> StringBuilder().append(filesDir).append(File.separator).append(File.separator).append("Nearx_").append(it).toString()
                else -> StringBuilder().append(getTempDir()).append(File.separator).append("Nearx_").append(it).append('_').append(UUID.randomUUID()).append('_').append(endfix).toString()
            }
        }

    /** 将数据空间对应的模块配置的标识修改为true*/
    public fun markConfigFlag(configId: String, version: Int) {
        // Flag keys "configId_version" live in the same prefs as the plain configId version keys
        // written by saveConfigVersion.
        prefs.edit().putBoolean("${configId}_$version", true).apply()
    }

    /** 保存数据空间对应的模块配置的版本值*/
    fun saveConfigVersion(configId: String, version: Int) {
        prefs.edit().putInt(configId, version).apply()
    }

    /** 获取数据空间对应的模块配置的版本值*/
    fun getConfigVersion(configId: String, def: Int = 0): Int {
        return prefs.getInt(configId, def)
    }

    /** 判断数据空间对应的模块配置的标识是否已设置*/
    fun isConfigFlagSet(configId: String, version: Int): Boolean {
        return prefs.getBoolean("${configId}_$version", false)
    }

    fun listLocalConfigs(): List<ConfigInfo> {
        val configList = CopyOnWriteArrayList<ConfigInfo>()
        // Regular files are reported as type 2 and directories as type 3.
        filesDir.listFiles(FileFilter { file -> namePattern.matches(file.name) })?.forEach {
            logMessage(">> local cached fileConfig is $it")
            addLocalConfig(if (it.isFile) 2 else 3, configList, it)
        }
        context.databaseList().filter {
            // Only databases whose whole name starts with this process and condition prefix count.
            TextHelper.appendTwoStrings(StringBuilder().append('^') , filePrefix , "\\S+@\\d+\$").toPattern().matcher(it).matches()
        }.forEach {
            logMessage(TextHelper.concatChar(">> find local config database is [" , it , ']'))
            // The File holds just the database name; parseConfigName and deleteDataSource use only
            // its name.
            addLocalConfig(1, configList, File(it))
        }
        // distinctBy keeps the first entry per configId, and addLocalConfig puts newer versions at
        // index 0, so the highest version found survives.
        return configList.distinctBy { it.configId }
    }

    fun updateProductVersion(productVersion: Int) {
        // apply writes asynchronously; a read through prefs in the same process still sees the new
        // value.
        prefs.edit().putInt(FLAG_KEY_PRODUCT_VERSION, productVersion).apply()
        logMessage("update product version. {ProductVersion -> $productVersion}", "DataSource")
    }

    /**
     * Delete the storage data of other conditions.
     */
    fun deleteOtherConditions() {
        // 1. delete other condition files.
        configDir.listFiles().filter { it.name.startsWith("Nearx") && it.name != conditionsKey }.forEach {
            logMessage("delete other conditions file source: $it")
            it.deleteRecursively()
        }
        // 2. delete other condition SQLite databases.
        context.databaseList().filter {
            // Keeps databases of this processKey under any condition, then drops those carrying
            // the current condition prefix.
            TextHelper.appendTwoStrings(StringBuilder().append("Nearx_"), processKey, "_\\S+@\\d+\$").toPattern().matcher(it).matches()
                    &&
                    !TextHelper.appendTwoStrings(StringBuilder().append('^'), filePrefix, "\\S+@\\d+\$").toPattern().matcher(it).matches()
        }.forEach {
            logMessage("delete other conditions data source: $it")
            context.deleteDatabase(it)
        }
        // 3. delete other condition sharedPreferences.
        sharedPrefsDir?.listFiles(object : FilenameFilter {
            override fun accept(dir: File?, fileName: String): Boolean {
                // Same hashed process key with a different conditions key; the current prefs file
                // is excluded by its exact name.
                return fileName.startsWith("CloudConfig@Nearx_${md5SpectralCoefficient(processKey)}_") &&
                        fileName != "$prefsName.xml"
            }
        })?.forEach {
            logMessage("delete other conditions sharedPreference: $it")
            it.name.run {
                // Strips the ".xml" extension to recover the name getSharedPreferences expects.
                val index = lastIndexOf(".")
                if (index != -1) substring(0, index) else this
            }.apply {
                // The entries are cleared through the SharedPreferences API before the file itself
                // is deleted.
                clearPrefs(this)
            }
            it.delete()
        }
    }

    /**
     * 将存储空间中的模块配置信息加入 [configList] 列表，
     * 同一配置已存在时保留版本较高者并删除旧的数据空间
     *
     * @param type 数据空间类型(sqlite空间或者file空间)
     * @param configList 配置列表，包含存储空间中的所有配置信息
     * @param file 本地存储空间
     */
    private fun addLocalConfig(type: Int, configList: MutableList<ConfigInfo>, file: File) {
        val (configId, version) = parseConfigName(type, file)
        val config = configList.find { it.configId == configId }
        if (config == null) {
            configList.add(ConfigInfo(configId, type, version))
        } else {
            // When the new entry is newer, the old data is deleted by rebuilding its path from its
            // own type; the older ConfigInfo stays in the list until distinctBy removes it.
            if (config.version < version) {
                // Example: list holds a@2 of type 2 and a@5 is found; filesDir/Nearx_a@2 is
                // deleted and a@5 is inserted at index 0.
                File(getFilePath(configId, config.version, config.configType)).also {
                    deleteDataSource(config.configType, it)
                    logMessage("delete old data source($type): $it")
                }
                configList.add(0, ConfigInfo(configId, type, version))
            } else {
                // An equal or lower version means the file just found is the one removed.
                logMessage("delete old data source($type): $config")
                deleteDataSource(type, file)
            }
        }
    }

    /**
     * 删除旧的配置文件
     *
     * @param configId 要删除的配置id
     * @param type 配置存储类型(sqlite空间或者file空间)
     * @param oldConfig 配置数据文件
     */
    fun deleteOldConfigFiles(configId: String, type: Int, oldConfig: File) {
        // Every database version of configId under this prefix is removed, not only the one passed
        // in.
        if (type == 1) {
            context.databaseList().filter {
                TextHelper.appendThreeStrings(StringBuilder().append('^') , filePrefix , configId , "@\\d+\$").toPattern().matcher(it).matches()
            }.forEach {
                context.deleteDatabase(it)
                logMessage("delete old data source($type): $it")
            }
        } else {
            // Only names in the same directory as oldConfig are matched, so type 2 and 3 entries
            // in other directories stay.
            oldConfig.parentFile?.listFiles(object : FilenameFilter {
                override fun accept(file: File, name: String): Boolean {
                    return (TextHelper.appendTwoStrings(StringBuilder().append("^Nearx_") , configId , "@\\d+\$").toPattern().matcher(name).matches())
                }
            })?.forEach {
                it.delete()
                logMessage("delete old data source($type): $it")
            }
        }
        // The stored version key is removed after the data, so getConfigVersion returns its
        // default afterwards.
        prefs.edit().remove(configId).apply()
    }

    /**
     * 解析数据存储文件，并以 (configId, version) 形式返回
     */
    private fun parseConfigName(type: Int, file: File): Pair<String, Int> {
        // Example: "Nearx_a@7" of type 2 becomes "a@7", giving ("a", 7); a last part that is not a
        // number yields version 0.
        val replacedName = file.name.substring((if (type == 2 || type == 3) "Nearx_" else filePrefix).length)
        val parts = replacedName.split("@")
        // The first and last parts of the split are used, so an id containing "@" keeps only its
        // text before the first "@".
        return Pair(parts.first(), parts.last().toIntOrNull() ?: 0)
    }

    private fun deleteDataSource(type: Int, it: File) {
        // Databases go through Context.deleteDatabase by name; file spaces are removed as files or
        // whole directories.
        if (type == 1) {
            context.deleteDatabase(it.name)
        } else {
            it.deleteRecursively()
        }
    }

    private fun logMessage(message: String, tag: String = "DirData") {
        // With no logger every message is dropped.
        logger?.log(tag, message, null)
    }

    /**
     * This member extension takes precedence over the kotlin.io one inside the class: children are
     * deleted first, then the file, with each delete result ignored.
     */
    private fun File.deleteRecursively() {
        if (isDirectory) {
            this.listFiles()?.forEach {
                it.deleteRecursively()
            }
        }
        delete()
    }

    private fun clearPrefs(prefsName: String) {
        // commit writes synchronously, so the clear is on disk before the caller deletes the file.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().also {
            it.clear()
            it.commit()
        }
    }

    companion object {
        private const val FLAG_KEY_PRODUCT_VERSION = "ProductVersion"
        private const val FLAG_KEY_CONDITIONS_DIMEN = "ConditionsDimen"

        /**
         * Config ids may contain letters, digits, "_" and "-", followed by "@" and a numeric
         * version.
         */
        private val namePattern = Regex("^Nearx_[A-Za-z0-9_-]+@\\d+\$")
    }
}
