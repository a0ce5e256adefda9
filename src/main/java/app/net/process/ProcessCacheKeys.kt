/*
 * Builds a preference key for network cache settings that differs per process. It finds the
 * current process name and turns any text after its first colon into a key suffix. The name is
 * resolved lazily and only once. Resolution tries each source in order and stops at the first
 * non-empty answer. The first read of cacheKey goes through getProcessSuffix and so triggers that
 * resolution.
 */
package app.net.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import app.cache.Logger
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.regex.Pattern

class ProcessCacheKeys(
    val context: Context,
    val logger: Logger?,
    appIdSuffix: String
) {

    val processName: Lazy<String?> = lazy {
        resolveProcessName()
    }

    val cacheKey: Lazy<String> = lazy {
        // getProcessSuffix runs and logs twice here. Example: process "com.app:push:sync" with
        // appIdSuffix "X" gives "pref_net_okhttp_v2X_push_sync". With no suffix the key is
        // "pref_net_okhttp_v2X".
        if (getProcessSuffix() != null) {
            "$prefKeyPrefix$appIdSuffix" + '_' + getProcessSuffix()
        } else {
            "$prefKeyPrefix$appIdSuffix"
        }
    }

    val logTag: String = "properties"

    val prefKeyPrefix: String = "pref_net_okhttp_v2"

    fun getProcessSuffix(): String? {
        // A null name gives 0, a missing colon gives -1, and a leading colon gives 0. All three
        // cases return null.
        val idx = processName.value?.indexOf(":", 0) ?: 0
        return if (idx <= 0) {
            null
        } else {
            val afterColon = processName.value!!.substring(idx + 1)
            val pattern = Pattern.compile(":")
            // Colons after the first one become underscores, so "push:sync" becomes "push_sync".
            val processFlag = pattern.matcher(afterColon).replaceAll("_")
            logger?.g(logTag, "buildProperties processFlag (" + processFlag + ')')
            processFlag
        }
    }

    private fun resolveProcessName(): String? {

        var text: String? = null

        // Application.getProcessName only exists from API 28, so older devices fall through to the
        // other sources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            text = Application.getProcessName()
        }

        if (TextUtils.isEmpty(text)) {
            text = reflectedProcessName()

            if (TextUtils.isEmpty(text)) {
                text = runningProcessName()

                if (TextUtils.isEmpty(text)) {
                    text = cmdlineProcessName()

                }

            }

        }

        logger?.g(logTag, "buildProperties process("+text+')')
        return text
    }

    private fun reflectedProcessName(): String? {
        try {
            val clazz = Class.forName(
                "android.app.ActivityThread",
                false,
                Application::class.java.classLoader
            )
            // currentProcessName is static, so it is invoked with a null receiver. Any reflection
            // failure or non-String result yields null.
            val method = clazz.getDeclaredMethod("currentProcessName")
            method.setAccessible(true)
            val name = method.invoke(null)
            if (name is String) {
                return name
            }
            return null
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
    }

    private fun runningProcessName(): String? {
        try {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = activityManager.runningAppProcesses
            if (processes == null) {
                return null
            }
            // The entry whose pid matches this process is used. A null list or no match yields
            // null.
            for (info in processes) {
                if (info.pid != Process.myPid()) {
                    continue
                }
                return info.processName
            }
            return null
        } catch (e: Throwable) {
            return null
        }
    }

    private fun cmdlineProcessName(): String? {
        var text: String? = null
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/" + Process.myPid() + "/cmdline"))
            // The cmdline file holds NUL-separated arguments. readLine keeps those NULs, so they
            // are trimmed below.
            text = reader.readLine()
            if (!TextUtils.isEmpty(text)) {
                // Strip leading and trailing characters <= ' ' (including the NUL terminators)
                var last = text!!.length - 1
                var startFound = false
                var startIdx = 0
                // First startIdx skips characters <= ' ' from the front, then last moves back past
                // them from the end. Example: "app\0\0" gives "app". An all-control string ends
                // with startIdx past last and yields "".
                while (startIdx <= last) {
                    val ch: Char = if (false == startFound) text[startIdx] else text[last]
                    val isFound = ch <= ' '
                    if (false == startFound) {
                        if (!isFound) {
                            startFound = true
                        } else {
                            startIdx++
                        }
                    } else if (isFound) {
                        last--
                    } else {
                        break
                    }
                }
                text = text.subSequence(startIdx, last + 1).toString()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return text
    }
}
