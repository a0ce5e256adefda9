/*
 * Sets up the logging stack from a Config and the app Context. Builder.build rejects a missing
 * product name or context, places the log directory in a per-process subfolder, then init wires
 * the parts in order: a StorageConfig feeds the LogCache, which backs the Logger, the
 * RequestManager and the LogReporter. The reporter is then handed to the activity, crash and
 * network monitors, and a one-off device and app summary is reported through it. The static
 * debugEnabled flag controls whether exceptions caught here print stack traces.
 */
package app.logging;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.device.ids.DeviceIdHelper;
import app.logging.cache.LogCache;
import app.logging.storage.StorageConfig;
import app.logging.util.BrandOsInfo;
import app.logging.util.LogContext;
import app.logging.util.ProcMemInfo;
import app.logging.core.LogCore;
import app.logging.core.LogReporter;
import app.logging.upload.RequestManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LogSdk {

    public static boolean debugEnabled = false;

    /**
     * 日志发送管理
     */
    public RequestManager requestManager;

    /**
     * 日志打印管理
     */
    public LogCache logStore;

    public Logger logger;

    /**
     * 日志上报
     */
    public LogReporter reporter;

    public ActivityMonitor.NetworkReceiver networkReceiver;
    public ActivityMonitor.CrashHandler crashHandler;
    /**
     * activity生命周期监控
     */
    public ActivityMonitor lifecycleMonitor;

    public Context appContext;

    public StorageConfig storageConfig;

    public static class Builder {
        public Config config;

        public Builder() {
            this.config = new Config();
        }

        /**
         * Build
         *
         * @param context context
         * @return LogSdk
         */
        public LogSdk build(Context context) {
            // Returns null instead of throwing when the product name is empty, the context is null
            // or it has no files directory, so callers must null-check the result.
            if (TextUtils.isEmpty(config.productName) || context == null || context.getFilesDir() == null) {
                return null;
            }

            // A caller-supplied directory becomes the parent; otherwise the app files directory is
            // used. The result is written back into config.logDir, which init then reads.
            if (config.logDir != null && !config.logDir.isEmpty()) {
                config.logDir = buildLogPath(context, config.logDir);
            } else {
                config.logDir = buildLogPath(context, context.getFilesDir().getAbsolutePath());
            }

            LogSdk owner = new LogSdk();
            owner.init(config, context);
            return owner;
        }

        /**
         * 返回以当前进程名区分的日志文件夹目录
         *
         * @param context context
         * @param dir     日志文件夹的父目录
         * @return 日志存储目录
         */
        public final String buildLogPath(Context context, String dir) {
            // Chooses the process name from LogContext.processName, then from the
            // DeviceIdHelper.cachedId cache, and only then by scanning running processes for the
            // current pid. For example, dir "/data/files" and process "com.app:push" give
            // "/data/files/com.app:push/".
            String logPath = dir;
            String processName;
            if (LogContext.processName.isEmpty()) {
                if (!TextUtils.isEmpty(DeviceIdHelper.cachedId)) {
                    processName = DeviceIdHelper.cachedId;
                } else {
                    // 通过当前进程号查找进程名
                    int myPid = android.os.Process.myPid();
                    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                    String currentProcessName = null;
                    if (runningAppProcesses != null) {
                        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                            if (info.pid == myPid) {
                                currentProcessName = info.processName;
                                break;
                            }
                        }
                    }
                    // Caches the looked-up name, which stays null if no running process matched
                    // the pid, so later calls skip the scan only when a name was found.
                    DeviceIdHelper.cachedId = currentProcessName;
                    processName = DeviceIdHelper.cachedId;
                }
            } else {
                processName = LogContext.processName;
            }
            // With no process name the parent directory is returned unchanged, without a trailing
            // slash.
            if (!TextUtils.isEmpty(processName)) {
                logPath = logPath + "/" + processName + "/";
            }
            return logPath;
        }
    }

    /**
     * Never returns null: before init a fresh Logger with no LogCache is returned, and its file
     * writes are skipped because the writer is null.
     */
    public final LogCore getLogger() {
        return (logger == null) ? new Logger(null) : logger;
    }

    /**
     * init
     *
     * @param config config
     */
    private void init(Config config, Context context) {
        if (config == null) {
            config = new Config();
        }

        // Keeps the application context, not the caller's context, in both this instance and
        // LogContext, so the formatter can resolve the process name later.
        appContext = context.getApplicationContext();
        if (appContext != null) {
            LogContext.appContext = appContext.getApplicationContext();
        }

        final String logDir = config.logDir;
        final String productName = config.productName;
        // Days are converted to milliseconds: the default of 7 gives 7 × 86,400,000 = 604,800,000.
        final long cacheDays = config.retentionDays * 86400000L;

        final byte[] key = "0123456789012345".getBytes();
        final byte[] newIv = "0123456789012345".getBytes();
        this.storageConfig = new StorageConfig((byte) 0);
        storageConfig.logDir = logDir;
        storageConfig.productName = productName;
        // 2097152 bytes is 2 MiB per file and 52428800 bytes is 50 MiB; these are set on
        // storageConfig before the LogCache below is built from it.
        storageConfig.maxFileSize = 2097152L;
        storageConfig.minSdcardSize = 52428800L;
        storageConfig.retentionMillis = cacheDays;
        storageConfig.encryptKey = key;
        storageConfig.encryptIv = newIv;
        storageConfig.extraInfo = config.extraInfo;
        // 创建日志写入管理类
        logStore = new LogCache(storageConfig);

        // The Logger writes through the same LogCache that the RequestManager and the LogReporter
        // receive, so all three share one store.
        this.logger = new Logger(logStore);
        this.logger.fileLevel = config.fileLevel;
        this.logger.consoleLevel = config.consoleLevel;

        // 上传初始化
        requestManager = new RequestManager(config);

        // 日志操作类初始化
        if (logStore != null) {
            requestManager.logStore = logStore;
        }
        reporter = new LogReporter(logStore);
        logger.print("NearX-HLog", "sdk version : 4.0.6");

        // The monitors need the reporter, and recordBaseInfo reports through it, so both calls
        // must stay after the reporter is created.
        initMonitor();

        recordBaseInfo();
    }


    /**
     * 初始化监听
     */
    private void initMonitor() {
        lifecycleMonitor = new ActivityMonitor();
        // Activity 监听
        if (appContext != null) {
            ((Application) appContext.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleMonitor.callbacks);
            // A single ActivityCallbacks listener forwards lifecycle events to the reporter.
            lifecycleMonitor.listeners = new ArrayList<>();
            ActivityMonitor.ActivityCallbacks listener = new ActivityMonitor.ActivityCallbacks(reporter);
            lifecycleMonitor.listeners.add(listener);
        }
        // 异常共逻辑
        if (crashHandler == null) {
            crashHandler = new ActivityMonitor.CrashHandler(reporter);
            // The previously installed default handler is kept in defaultHandler before this
            // handler replaces it process-wide.
            crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        // 网络变化监听
        this.networkReceiver = new ActivityMonitor.NetworkReceiver(reporter);
        // Any failure during registration is swallowed, including a null appContext, so setup
        // continues without network-change events.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(networkReceiver, filter);
        } catch (Throwable t) {
            // ignore
        }
    }

    private void recordBaseInfo() {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Model", Build.PRODUCT);
        extras.put("BrandOS_version", BrandOsInfo.getBrandOsVersion());
        extras.put("SDK_version", Build.VERSION.RELEASE);
        extras.put("ROM_version", Build.DISPLAY);

        // 通过反射读取 /proc/meminfo，失败时为 null
        Map<String, Long> memInfo = new HashMap<String, Long>();
        // Android's hidden Process.readProcLines is reached through reflection to read the keys in
        // ProcMemInfo.keys from /proc/meminfo. Any listed reflection failure sets memInfo to null
        // instead of aborting the report.
        try {
            final Method readProcLinesMethod = Class.forName("android.os.Process")
                    .getMethod("readProcLines", String.class, String[].class, long[].class);
            if (null != readProcLinesMethod) {
                final String[] keys = ProcMemInfo.keys;
                final int n = keys.length;
                final long[] values = new long[n];
                values[0] = 30;
                values[1] = -30;
                readProcLinesMethod.invoke(null, new String("/proc/meminfo"), keys, values);
                for (int i = 0; i < n; i++) {
                    memInfo.put(keys[i], values[i]);
                }
            }
        } catch (ClassNotFoundException | SecurityException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            memInfo = null;
        }

        // When memInfo is null or has no "MemTotal:" entry, String.valueOf receives a null Long
        // and the stored value is the text "null".
        extras.put("RAMSize", String.valueOf(memInfo == null ? null : memInfo.get("MemTotal:")));
        File path = Environment.getDataDirectory();
        long availableBlocks = -1;
        if (null != path) {
            availableBlocks = path.getUsableSpace();
        }

        // Usable bytes are divided by 1024 to give KiB. If no data directory is found, -1 / 1024
        // is 0 under integer division, so "0" is reported.
        extras.put("InternalFreeSpace", "" + (availableBlocks / 1024));
        extras.put("App_version", LogContext.getAppVersion(appContext));
        // The version code is looked up only while LogContext still holds -1 and is cached there;
        // if the lookup fails, "-1" is reported.
        if (-1 == LogContext.versionCode) {
            if (null != appContext) {
                PackageManager manager = appContext.getPackageManager();
                try {
                    PackageInfo info = manager.getPackageInfo(
                            appContext.getPackageName(), 0);
                    LogContext.versionCode = info.versionCode;
                } catch (Exception e) {
                    if (debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
        extras.put("App_versioncode", LogContext.versionCode + "");

        // 上报一个手机基本信息
        if (null != reporter) {
            // The collected map is sent once per init as a BASE_INFO entry.
            reporter.report(new LogReportItem("BASE_INFO", "record_base_info", (byte) 4, null, extras));
        }
    }

}
