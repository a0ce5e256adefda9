/*
 * Provides static helpers for a device-identifier client and a logging and networking layer.
 * checkIdServices probes installed ID services in priority order and records the result in static
 * flags here and in IdSdkUtils. getDuid, getOuid and isIdAvailable read those flags to choose the
 * StdID client or IdManager, so checkIdServices must run first. The other methods stand alone:
 * they describe the network, encrypt with AES to hex, build URLs from maps and zip time-filtered
 * log files. They also check permissions through AppOps, parse IPv4 and IPv6 text, order IpInfo
 * lists by weight, delete directory trees and convert between bytes and hex.
 */
package app.device.ids;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.device.net.component.ErrorReporter;
import app.device.net.ip.IpPatterns;
import app.platform.common.utils.version.VersionUtils;
import app.logging.Config;
import app.logging.LogSdk;
import app.platform.logging.env.LogContext;
import app.platform.logging.file.LogFileComparator;
import app.platform.logging.file.LogFileFilter;
import app.platform.logging.file.ZipListener;
import app.platform.stdid.client.StdIdCache;
import app.platform.stdid.client.StdIdClient;
import app.text.TextHelper;

import kotlin.jvm.functions.Function1;

import com.heytap.nearx.taphttp.core.HeyCenter;
import com.obrenix.adengine.lk_sdk.IdSdkUtils;

import ids.sdk.core.IdSdk.CachedId;
import ids.sdk.core.IdSdk.FallbackIdChecker;
import ids.sdk.core.IdSdk.IdManager;
import ids.sdk.core.IdSdk.PrimaryIdChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeviceIdHelper {
    public static boolean debug;                                                              // 是否输出详细日志
    /**
     * Set by checkIdServices as soon as the StdID probe ends, whether or not the service was
     * found; getDuid and isIdAvailable log code 1001 while it is false.
     */
    public static boolean initialized;                                                        // StdID 检查是否已完成
    public static boolean stdIdAvailable;                                                     // StdID 服务是否可用
    public static boolean stdIdSupported;                                                     // 是否走 StdID 模式
    public static String cachedId;


    /**
     * Probes up to three ID services in order and stops at the first one found: the StdID package
     * first, then a primary package, then a fallback package whose names are decoded at runtime.
     * The results go into static fields here and in IdSdkUtils, which the id getters read later.
     */
    public static void checkIdServices(Context context) {
        // 1.判断 StdID 服务是否可用
        StdIdClient client = StdIdClient.Holder.INSTANCE;
        Context applicationContext;
        // Uses the application context when there is one and falls back to the given context
        // otherwise.
        if (context != null && context.getApplicationContext() != null) {
            applicationContext = context.getApplicationContext();
        } else {
            applicationContext = context;
        }
        Objects.requireNonNull(client);
        boolean fallbackAvailable = false;
        boolean stdAvailable;
        try {
            // A package counts as available only if it is installed, reports versionCode 1 or
            // higher and IdSdkUtils.isTrustedPackage accepts it; a missing package lands in the
            // catch and counts as unavailable.
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo("com.oplus.stdid", 0);
            stdAvailable = packageInfo != null && packageInfo.versionCode >= 1
                    && IdSdkUtils.isTrustedPackage(applicationContext, "com.oplus.stdid");
        } catch (PackageManager.NameNotFoundException e) {
            stdAvailable = false;
        }
        stdIdAvailable = stdAvailable;
        // initialized records that the probe ran, not that a service exists, so it is true even
        // when stdAvailable is false.
        initialized = true;
        // 2.StdID 服务可用，直接返回
        if (stdAvailable) {
            stdIdSupported = true;
            return;
        }
        // With stdIdSupported false, getDuid and getOuid take the IdSdkUtils and IdManager path
        // instead of the StdID client.
        stdIdSupported = false;
        // 3.StdID 服务不可用，判断首选服务
        PrimaryIdChecker primaryChecker = PrimaryIdChecker.Holder.INSTANCE;
        Context primaryContext = IdSdkUtils.getAppContext(context);
        Objects.requireNonNull(primaryChecker);
        String primaryPackage = IdSdkUtils.decode("Y29tLmhleXRhcC5vcGVuaWQ=");
        boolean primaryAvailable;
        try {
            PackageInfo packageInfo = primaryContext.getPackageManager().getPackageInfo(primaryPackage, 0);
            primaryAvailable = packageInfo != null && packageInfo.versionCode >= 1
                    && IdSdkUtils.isTrustedPackage(primaryContext, primaryPackage);
        } catch (PackageManager.NameNotFoundException e) {
            primaryAvailable = false;
        }
        // The primary result is written first; if the primary is missing, the fallback probe below
        // overwrites IdSdkUtils.supported with its own result.
        IdSdkUtils.supported = primaryAvailable;
        IdSdkUtils.initialized = true;
        if (primaryAvailable) {
            // usePrimary tells IdManager which of the two non-StdID services to query.
            IdManager.getInstance().usePrimary = true;
            return;
        } else {
            IdManager.getInstance().usePrimary = false;
        }

        // 4.再判断备用服务
        FallbackIdChecker fallbackChecker = FallbackIdChecker.Holder.INSTANCE;
        Context fallbackContext = IdSdkUtils.getAppContext(context);
        Objects.requireNonNull(fallbackChecker);
        String fallbackPackage = IdSdkUtils.decode("Y29tLmNvbG9yb3MubWNz");
        try {
            // Unlike the other two probes, the fallback only has to be installed: no version or
            // trust check is made.
            if (fallbackContext.getPackageManager().getPackageInfo(fallbackPackage, 0) != null) {
                fallbackAvailable = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        IdSdkUtils.supported = fallbackAvailable;
    }

    /**
     * Returns the DUID from whichever service checkIdServices selected, or an empty string when no
     * service applies or a precondition fails. In StdID mode it needs a finished check, an
     * available service and a background thread; each failed precondition logs its own code under
     * the tag StdIDHelper.
     */
    public static String getDuid(Context context) {
        boolean b;
        if (stdIdSupported) {
            // 1.判断初始化
            if (!initialized) {
                b = false;
                Log.e("StdIDHelper", COMMON_INIT_ERROR_1001);
            } else if (!stdIdAvailable) {
                // 1.2 StdID 接口不可用
                b = false;
                Log.e("StdIDHelper", COMMON_INTERFACE_ERROR_1002);
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                // 1.3 不能在主线程调用
                b = false;
                Log.e("StdIDHelper", COMMON_CALL_ERROR_1003);
            } else {
                b = true;
            }
            // 2.从 StdID 服务获取标识
            if (b) {
                // Double-checked lazy creation of the shared StdIdCache; the inner check inside
                // the lock stops two threads from each creating an instance.
                if (StdIdCache.instance == null) {
                    synchronized (StdIdCache.class) {
                        if (StdIdCache.instance == null) {
                            StdIdCache.instance = new StdIdCache();
                        }
                    }
                }
                StdIdCache cache = StdIdCache.instance;
                if (context != null && context.getApplicationContext() != null) {
                    context = context.getApplicationContext();
                }
                // Holding the cache lock means only one thread at a time reads the cached DUID,
                // queries the service and writes the result back.
                synchronized (cache) {
                    String duid = IdSdkUtils.getCachedId(context, "DUID", cache.idCache);
                    // 缓存中没有时从服务查询并写回缓存
                    if (duid.equals("") || duid == "") {
                        StdIdClient client = StdIdClient.Holder.INSTANCE;
                        duid = client.getId(context, "DUID");
                        // The entry expires a per-key duration from now; for example, a duration
                        // of 3,600,000 ms puts expiry one hour ahead.
                        long expireTime = System.currentTimeMillis() + IdSdkUtils.getCacheDuration("DUID");
                        CachedId cachedEntry;
                        if (!duid.equals("") && duid != "") {
                            // An existing CachedId is updated in place rather than replaced, so
                            // anything already holding that object sees the new value and expiry.
                            if (cache.idCache.containsKey("DUID")) {
                                cachedEntry = cache.idCache.get("DUID");
                                cachedEntry.value = duid;
                                cachedEntry.expireTime = expireTime;
                            } else {
                                cachedEntry = new CachedId(duid, expireTime);
                                cache.idCache.put("DUID", cachedEntry);
                            }
                        } else {
                            // An empty result from the service leaves the map unchanged and passes
                            // null to saveCachedId.
                            cachedEntry = null;
                        }
                        IdSdkUtils.saveCachedId(context, cachedEntry, "DUID");
                        // The other identifiers are loaded into the cache in the same pass, before
                        // the service connection is released below.
                        cache.loadId(context, "GUID");
                        cache.loadId(context, "APID");
                        cache.loadId(context, "OUID");
                        cache.loadId(context, "OUID_STATUS");
                        cache.loadId(context, "AUID");
                        // Unbinds only when a service reference is held and clears it afterwards;
                        // a failure to unbind is logged as 1010 and otherwise ignored.
                        synchronized (client) {
                            try {
                                if (client.service != null) {
                                    context.unbindService(client.connection);
                                    client.service = null;
                                }
                            } catch (Exception e) {
                                Log.e("StdIDHelper", "1010");
                            }
                        }
                    }
                    // On a cache hit this returns directly, without contacting the service.
                    return duid;
                }
            }
        } else if (IdSdkUtils.isSupported()) {
            // 不支持 StdID，走其他服务获取标识
            return IdManager.getInstance().getId(IdSdkUtils.getAppContext(context), "DUID");
        }
        // Reached when a StdID precondition fails or when neither mode has a supported service.
        return "";
    }

    /**
     * Ends the open transaction only if there is one and swallows any Throwable, so cleanup code
     * can call it without a second exception escaping.
     */
    public static final void endTransactionSafety(@NotNull SupportSQLiteDatabase db) {
        try {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Describes the active network as wifi, as the operator name plus _2G, _3G or _4G, as the
     * operator name plus _unknown: and the type code, or as disconnected. For example, an LTE link
     * gives operator_4G and an unlisted type code 20 gives operator_unknown:20. Any exception,
     * such as a null LogContext.context, leaves the text built so far, possibly empty.
     */
    public static String getNetworkDescription() {
        StringBuilder buffer = new StringBuilder();
        Context context = LogContext.context;
        StringBuilder network = new StringBuilder();
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // Only a network that is both available and connected is classified; anything else,
            // including no active network, reports disconnected.
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    network.append("wifi");
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    network.append(telephonyManager.getNetworkOperatorName()).append("_");
                    int networkType = telephonyManager.getNetworkType();
                    // Type codes not listed here, including newer radio types, fall to the default
                    // branch with their numeric code.
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            network.append("2G");
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            network.append("3G");
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            network.append("4G");
                            break;
                        default:
                            network.append("unknown:").append(networkType);
                            break;
                    }
                }
            } else {
                network.append("disconnected");
            }
        } catch (Throwable t) {
            if (LogSdk.debugEnabled) {
                t.printStackTrace();
            }
        }
        return buffer.append(network.toString()).toString();
    }

    /**
     * Encrypts text with AES and returns the ciphertext as upper-case hex, or null if anything
     * throws. App version code 40100 and above uses GCM; lower versions use the provider's default
     * AES transformation. The key is the raw bytes of aesKey, so that byte length must be a valid
     * AES key size or init fails.
     */
    public static String aesEncrypt(Context context, String aesKey, String text) {
        int nVersion = VersionUtils.getVersionCode(context);
        String HexStr = null;
        if (nVersion >= 40100) {
            try {
                // The 12-byte IV comes from the start of the Base64-decoded aesKey, so the decoded
                // bytes must number at least 12 or the constructor throws.
                IvParameterSpec iv = new IvParameterSpec(Base64.decode(aesKey, Base64.DEFAULT), 0, 12);
                byte[] raw = aesKey.getBytes();
                byte[] clear = text.getBytes();

                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                //转成临时密钥
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                //生成Cipher的工具对象
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                //初始化Cipher对象，设置为加密模式
                // 4.加密数据
                byte[] encryptedData = cipher.doFinal(clear);
                // 5.返回结果
                HexStr = bytesToHex(encryptedData);
            } catch (Throwable e) {
                // Failures are logged and swallowed; the caller only sees a null result.
                logError("AESEncoder", "AES encrypt fail", e);
            }
        } else {
            try {
                byte[] raw = aesKey.getBytes();
                byte[] clear = text.getBytes();

                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                //转成临时密钥
                Cipher cipher = Cipher.getInstance("AES");
                //生成Cipher的工具对象
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                //初始化Cipher对象，设置为加密模式
                // 4.加密数据
                byte[] encryptedData = cipher.doFinal(clear);
                // 5.返回结果
                HexStr = bytesToHex(encryptedData);
            } catch (Throwable e) {
                logError("AESEncoder", "AES encrypt fail", e);
            }
        }
        return HexStr;
    }

    /**
     * [scheme,host,path]
     * 根据{@param sourceUriMap}来构建Url
     */
    public static String buildUrl(Map<String, Object> sourceUriMap) {
        // 1.拷贝一份sourceUriMap
        HashMap uriMap = new HashMap();
        // Works on a copy, so removing scheme, host and path below leaves the caller's map
        // unchanged.
        uriMap.putAll(sourceUriMap);
        // 2.判断是否有必须项
        String uri = "";
        // All three keys must be present; otherwise the result is an empty string.
        if (uriMap.containsKey("scheme") && uriMap.containsKey("host") && uriMap.containsKey("path")) {
            // 3.构建url
            StringBuilder builder = new StringBuilder();
            builder.append(uriMap.remove("scheme"))
                    .append("://")
                    .append(uriMap.remove("host"))
                    .append(uriMap.remove("path"));
            // 4.判断是否需要添加参数
            if (uriMap.size() > 0) {
                builder.append("?");
                // HashMap iteration order is unspecified, so parameter order in the URL may differ
                // between runs.
                Set<String> keySet = uriMap.keySet();
                for (String key : keySet) {
                    // The trailing question mark marks the first parameter; every later one gets
                    // an ampersand before it.
                    if (builder.charAt(builder.length() - 1) != '?') {
                        builder.append("&");
                    }
                    builder.append(key).append("=");
                    String value = "";
                    Object object = uriMap.get(key);
                    // A null value produces key= with nothing after the equals sign.
                    if (object != null) {
                        try {
                            value = URLEncoder.encode(object.toString(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            logError("OapsParser", "", e);
                            // If encoding fails, the raw text is used unencoded.
                            value = object.toString();
                        }
                    }
                    builder.append(value);
                }
            }
            uri = builder.toString();
        }
        return uri;
    }

    /**
     * Zips the log files whose hour stamp lies between the start time rounded down to the hour and
     * the end time. It writes them into a new archive under zipPath, stops before 3 MB of input,
     * and reports the outcome through onZipListener. The codes are: -101 no matching file, -102
     * bad target directory, -103 zip not created, -104 stream error, -105 empty zip, 100 all
     * added, 101 size cap hit, 102 some file failed. Only success passes the File; every other
     * outcome passes a message.
     */
    public static void zipLogFiles(long startTimeMillis, long endTimeMillis, Config config, String zipPath, String type, ZipListener onZipListener) {
        String logFileNamePrefix = config.fileNamePrefix;
        File logDir = DeviceIdHelper.getOrCreateDir(config.logDir);
        ArrayList<File> fileList = new ArrayList();
        SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd-HH");
        long startHourMillis;
        try {
            // 1.毫秒值转换成整点时间
            String startDateHours = smp.format(new Date(startTimeMillis));
            startHourMillis = smp.parse(startDateHours).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            startHourMillis = startTimeMillis;
        }
        // 2.遍历目标目录
        File[] files = null;
        if (logDir != null) {
            files = logDir.listFiles(new LogFileFilter(logFileNamePrefix));
            if (files != null && files.length > 0) {
                for (File file : files) {
                    try {
                        // Takes the name before the first dot and reads its last four
                        // underscore-separated parts as year, month, day and hour, so
                        // prefix_YYYY_MM_DD_HH.log becomes YYYY-MM-DD-HH. Names with fewer parts
                        // or non-numeric stamps throw and are skipped in the catch.
                        String[] parts = file.getName().split("\\.")[0].split("_");
                        long zipTargetTime = smp.parse(parts[parts.length - 4] + "-" + parts[parts.length - 3] + "-" + parts[parts.length - 2] + "-" + parts[parts.length - 1]).getTime();
                        // 3.筛选压缩文件的时间范围
                        if (startTimeMillis > 0 && endTimeMillis > 0) {
                            if (zipTargetTime >= startHourMillis && zipTargetTime <= endTimeMillis) {
                                fileList.add(file);
                            }
                        } else {
                            fileList.add(file);
                        }
                    } catch (Exception e) {
                        if (LogSdk.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
                // 排序
                Collections.sort(fileList, new LogFileComparator());
            }
        }
        if (fileList.size() == 0) {
            onZipListener.onResult(-101, "no match file");
            return;
        }

        // The name is applog_ followed by the type, an underscore and a random UUID, so repeated
        // calls get distinct archive names.
        String zipLogName = TextHelper.newBuilderThree("applog_", type, "_")
                .append(UUID.randomUUID()).append(".zip").toString();

        String msg = "";
        int codeResult;
        File target = getOrCreateDir(zipPath);
        if (target == null || !target.isDirectory() || fileList.size() == 0) {
            codeResult = -102;
        } else {
            File zipFile = null;
            zipPath = TextHelper.appendTwoStrings(TextHelper.newBuilder(zipPath), File.separator, zipLogName);
            zipFile = new File(zipPath);
            if (!zipFile.exists()) {
                try {
                    zipFile.createNewFile();
                } catch (IOException e) {
                    // If creation fails, zipFile is set to null so that -103 is reported.
                    zipFile = null;
                }
            }

            if (zipFile == null) {
                codeResult = -103;
            } else {
                byte[] buffer = new byte[1024];
                codeResult = 100;
                // Both streams close automatically; an exception while opening or writing them
                // reports -104 and returns before the final callback.
                try (FileOutputStream os = new FileOutputStream(zipFile);
                     ZipOutputStream zipOut = new ZipOutputStream(os)) {
                    long size = 0;
                    //打包所有文件
                    for (File file : fileList) {
                        long fileSize = file.length();
                        // size grows before the check, so the file that would bring the total to 3
                        // MB or more is left out and packing stops there. For example, files of 2
                        // MB and then 1.5 MB reach 3.5 MB at the second file, which is skipped
                        // with code 101.
                        size += fileSize;
                        // 3145728 b == 3M
                        if (size < 3145728L) {
                            try (FileInputStream potMapFile = new FileInputStream(file)) {
                                zipOut.putNextEntry(new ZipEntry(file.getName()));
                                int len;
                                while ((len = potMapFile.read(buffer)) > 0) {
                                    zipOut.write(buffer, 0, len);
                                }
                                zipOut.closeEntry();
                            } catch (Exception e) {
                                // 单个文件失败时继续打包其余文件
                                codeResult = 102;
                            }
                        } else {
                            codeResult = 101;
                            break;
                        }
                    }
                } catch (Exception e) {
                    onZipListener.onResult(-104, e.toString());
                    return;
                }
                // On success the listener receives the File itself; the callback after this block
                // covers every other outcome with a message.
                if (zipFile.length() > 0) {
                    onZipListener.onResult(codeResult, zipFile);
                    return;
                } else {
                    codeResult = -105;
                    msg = "zip file is empty";
                }
            }
        }
        onZipListener.onResult(codeResult, msg);
    }


    /**
     * Always logs msg at error level, adding "throwable is null" when t is null. With a throwable,
     * it first logs a debug line that carries the full stack trace when debug is on, or only the
     * throwable's message otherwise.
     */
    public static void logError(String TAG, String msg, Throwable t) {
        String suffix;
        if (t != null) {
            Log.d(TAG, debug ? msg + "##Throwable##" + Log.getStackTraceString(t) : msg + t.getMessage());
            suffix = "";
        } else {
            suffix = "throwable is null";
        }

        Log.e(TAG, msg + suffix);
    }


    /**
     * Encrypts text with AES-GCM and returns lower-case hex; any failure is thrown to the caller.
     * The Base64-decoded aesKey is the key, and the raw bytes of the aesKey string are the IV.
     */
    public static String aesGcmEncryptHex(String aesKey, String text) throws Exception {
        IvParameterSpec iv = new IvParameterSpec(aesKey.getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(Base64.decode(aesKey, Base64.NO_WRAP), "AES");
        //转成临时密钥
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        //生成Cipher的工具对象
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        //初始化Cipher对象，设置为加密模式
        // 4.加密数据
        byte[] encryptedData = cipher.doFinal(text.getBytes());
        // 5.返回结果
        String hex = "";
        // The empty-string return only applies when doFinal yields no bytes.
        if (encryptedData == null || encryptedData.length == 0) {
            return hex;
        }
        StringBuilder sb = new StringBuilder(encryptedData.length * 2);
        final String HEX = "0123456789abcdef";
        for (int i = 0; i < encryptedData.length; i++) {
            // Each byte becomes two hex digits: the high nibble comes from shifting right by 4 and
            // the low nibble from the mask. The mask also removes the sign bits that the shift
            // copies in, so byte -1 (0xFF) gives ff.
            sb.append(HEX.charAt((encryptedData[i] >> 4) & 0x0f)).append(HEX.charAt(encryptedData[i] & 0x0f));
        }
        hex = sb.toString();
        return hex;
    }

    /**
     * These codes are logged by getDuid and isIdAvailable when a StdID precondition fails.
     */
    private static final String COMMON_INIT_ERROR_1001 = "1001";                                // 初始化未完成
    private static final String COMMON_INTERFACE_ERROR_1002 = "1002";                           // StdID 服务不可用
    private static final String COMMON_CALL_ERROR_1003 = "1003";                                // 不能在主线程调用

    /**
     * Returns true only when the Wi-Fi network state is CONNECTED; any exception on the way, such
     * as a null LogContext.context, results in false.
     */
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) (LogContext.context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (connManager != null) {
                NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                if (NetworkInfo.State.CONNECTED == state) {
                    return true;
                }
            }
        } catch (Throwable t) {
            if (LogSdk.debugEnabled) {
                t.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Checks a runtime permission and then its AppOps operation for the given process. It returns
     * PERMISSION_DENIED (-1) when the permission is denied or the uid has no package, -2 when
     * AppOps does not allow the operation, and PERMISSION_GRANTED (0) otherwise.
     */
    public static int checkOpPermission(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        // Below API 23 there is no op lookup, and a permission that maps to no op also counts as
        // granted once the runtime check has passed.
        String op = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AppOpsManager.permissionToOp(permission) : null;
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (packageName == null || packageName.isEmpty()) {
            // With no package name, the uid's first package is used.
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packages[0];
        }

        // noteProxyOpNoThrow records the access for packageName and returns a mode instead of
        // throwing; any mode other than MODE_ALLOWED, including MODE_DEFAULT, leads to -2.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName) : AppOpsManager.MODE_IGNORED;
        if (mode != AppOpsManager.MODE_ALLOWED) {
            // 被 AppOps 拒绝
            return -2;
        }

        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks the current Binder caller. The package name is only filled in when the caller is this
     * process; otherwise it is empty and checkOpPermission looks it up from the uid.
     */
    public static int checkCallerPermission(Context context, String permission) {
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();
        String packageName = (pid == Process.myPid()) ? context.getPackageName() : null;
        if (packageName == null) {
            packageName = "";
        }
        return checkOpPermission(context, permission, pid, uid, packageName);
    }

    /**
     * Null is rejected; otherwise either IPv4 (after whitespace is stripped) or IPv6 notation is
     * accepted.
     */
    public static final boolean isValidIp(@Nullable String ipAddress) {
        return (ipAddress == null) ? false : isIpv4Address(ipAddress) || isIpv6Address(ipAddress);
    }

    public static final int toIntOrZero(@Nullable Integer value) {
        return (value != null) ? value : 0;
    }

    /**
     * Returns the list in weighted random order. Each entry scores its weight plus extra(ip),
     * floored at 0, and higher scores tend to come first. Empty input returns a new empty list and
     * a single entry returns the same list; otherwise the input list itself is reordered in place
     * and returned.
     */
    @NotNull
    public static final List<IpInfo> sortIpsByWeight(@NotNull List<IpInfo> ipList, @NotNull Function1<? super String, Integer> extra) {
        if (ipList.isEmpty()) {
            return new ArrayList<>();
        }
        if (ipList.size() == 1) {
            return ipList;
        }
        Iterator<IpInfo> iterator = ipList.iterator();
        // The total over all entries sets the range of the first draw in weightedShuffle.
        int totalWeight = 0;
        while (iterator.hasNext()) {
            totalWeight += getWeightedScore(iterator.next(), extra);
        }
        return weightedShuffle(ipList, 0, totalWeight, extra);
    }


    /**
     * Parses dotted IPv4 text into four bytes, including short forms where the last part fills the
     * remaining bytes. It returns null for empty input, input over 15 characters, non-digit
     * characters or parts out of range.
     */
    @Nullable
    public static final byte[] ipToBytes(@NotNull String ip) {
        int len = ip.length();
        if (len == 0 || len > 15) {
            return null;
        }
        int dots = 0;
        long ipnum = 0L;
        byte[] rAddr = new byte[4];
        for (int i = 0; i < len; i++) {
            int digit;
            char ch = ip.charAt(i);
            if (ch == '.') {
                // A dot stores the finished part in the next byte and resets the accumulator; a
                // fourth dot or a part above 255 returns null.
                if (ipnum >= 0L && ipnum <= 255L && dots != 3) {
                    rAddr[dots] = (byte) (ipnum & 255);
                    dots++;
                    ipnum = 0;
                } else {
                    return null;
                }
            } else if ((digit = Character.digit(ch, 10)) < 0) {
                return null;
            } else {
                ipnum = ipnum * 10 + digit;
            }
        }
        // The last part must fit in the bytes left after the dotted parts, 4 - dots bytes; with
        // two dots, for example, it must be below 65536.
        if (ipnum < 0L || ipnum >= 1L << ((4 - dots) * 8)) {
            return null;
        }
        // The cases fall through, so the last number spreads big-endian across all remaining
        // bytes: "10.1" gives 10, 0, 0, 1.
        switch (dots) {
            case 0:
                rAddr[0] = (byte) (ipnum >> 24 & 255);
            case 1:
                rAddr[1] = (byte) (ipnum >> 16 & 255);
            case 2:
                rAddr[2] = (byte) (ipnum >> 8 & 255);
                rAddr[3] = (byte) (ipnum >> 0 & 255);
                return rAddr;
        }
        // With three dots, the last part fills a single byte and was already range-checked above.
        rAddr[3] = (byte) (ipnum >> 0 & 255);
        return rAddr;
    }

    /**
     * Matches the whole string against IPV6_PATTERN without stripping whitespace, unlike
     * isIpv4Address.
     */
    public static final boolean isIpv6Address(@Nullable String ipAddress) {
        return (ipAddress == null) ? false : IpPatterns.IPV6_PATTERN.matcher(ipAddress).matches();
    }

    /**
     * 目录不存在时创建，创建失败返回 null
     */
    public static File getOrCreateDir(String saveDir) {
        // mkdirs also creates missing parents. An existing path that is a plain file is still
        // returned, so zipLogFiles checks isDirectory as well.
        File targetDir = new File(saveDir);
        return targetDir.exists() || targetDir.mkdirs() ? targetDir : null;
    }

    /**
     * Recursive weighted selection without replacement. It draws n in [0, totalWeight), walks the
     * entries from start while summing their scores, and moves the first entry whose running sum
     * reaches n + 1 to position start. It then repeats on the rest with that entry's score taken
     * off the total. For example, scores 1 and 3 with n = 2 give sums 1 and then 4, so the second
     * entry is picked.
     */
    public static final List<IpInfo> weightedShuffle(List<IpInfo> ipList, int start, int totalWeight, Function1<? super String, Integer> extra) {
        int size = ipList.size();
        if (start >= size) {
            return ipList;
        } else {
            // Math.max keeps nextInt's bound positive when every remaining score is 0; in that
            // case no running sum reaches 1 and the remaining entries keep their order.
            int n = (new Random()).nextInt(Math.max(1, totalWeight));
            int sum = 0;
            for (int k = start; k < size; ++k) {
                IpInfo ipInfo = ipList.get(k);
                if ((sum += getWeightedScore(ipInfo, extra)) >= n + 1) {
                    ipList.remove(k);
                    ipList.add(start, ipInfo);
                    return weightedShuffle(ipList, start + 1, totalWeight - getWeightedScore(ipInfo, extra), extra);
                }
            }

            return ipList;
        }
    }

    /**
     * Negative sums are clamped to 0, so no entry lowers the total. extra is called several times
     * for the same IP across sortIpsByWeight and weightedShuffle, and the totals assume it returns
     * the same value each time.
     */
    public static final int getWeightedScore(IpInfo ipInfo, Function1<? super String, Integer> extra) {
        int weight = ipInfo.getWeight();
        int extraWeight = extra.invoke(ipInfo.getIp());
        return Math.max(0, weight + extraWeight);
    }

    /**
     * Forwards to heyCenter's ErrorReporter component when both exist; otherwise does nothing.
     */
    public static final void reportError(@Nullable HeyCenter heyCenter, @NotNull String msg, @NotNull Throwable throwable) {
        if (heyCenter != null) {
            ErrorReporter errorReporter = (heyCenter.getComponent(ErrorReporter.class));
            if (errorReporter != null) {
                errorReporter.report(msg, throwable);
            }
        }

    }

    public static final boolean isIpv4Address(@Nullable String ipAddress) {
        if (ipAddress == null) {
            return false;
        }
        // 去掉所有空白字符后再匹配
        String stripped = Pattern.compile("\\s").matcher(ipAddress).replaceAll("");
        return IpPatterns.IPV4_PATTERN.matcher(stripped).matches();
    }


    /**
     * Deletes a file, or a directory tree depth-first, because File.delete only removes empty
     * directories. Individual delete results are ignored.
     */
    public static void deleteRecursively(File file) {
        if (!file.isDirectory()) {
            // 1.不是目录，直接删除
            file.delete();
        } else {
            // 2.遍历目录下所有文件
            File[] files = file.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    // 3.如果是目录，先删除其下文件
                    deleteRecursively(f);
                } else {
                    // 4.如果是文件，直接删除
                    f.delete();
                }
            }
            // The directory itself is deleted last, after its children have been removed.
            file.delete();
        }
    }

    /**
     * Wraps the path string in a File and hands it to deleteRecursively.
     */
    public static void deleteDir(String path) {
        File file = new File(path);
        if (file != null) {
            deleteRecursively(file);
        }
    }

    /**
     * Logs at debug level only when the static debug flag is set.
     */
    public static void debugLog(String TAG, String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Converts hex text to bytes two characters at a time and accepts either letter case. Empty
     * input returns null, an odd trailing character is ignored ("a1f" gives one byte, 0xA1), and a
     * non-hex character throws NumberFormatException.
     */
    @Nullable
    public static final byte[] hexToBytes(@NotNull String hex) {
        byte[] bytes = hex.length() < 1 ? null : new byte[hex.length() / 2];
        int half = hex.length() / 2;
        for (int i = 0; i < half; ++i) {
            String low = hex.substring(i * 2, i * 2 + 1);
            int high = Integer.parseInt(low, 16) * 16;
            low = hex.substring(i * 2 + 1, i * 2 + 2);
            int low_2 = Integer.parseInt(low, 16);
            // high ranges over 0-240 and low over 0-15, so the sum 0-255 wraps into a signed byte:
            // ff is 255 and becomes -1.
            bytes[i] = (byte) (high + low_2);
        }
        return bytes;
    }

    @NotNull
    public static final String nullToEmpty(@Nullable String text) {
        return (text != null) ? text : "";
    }


    /**
     * Returns the availability flag of the mode checkIdServices chose and logs 1001 under that
     * mode's tag if the check has not run; the flag is returned either way.
     */
    public static boolean isIdAvailable() {
        boolean result;
        if (stdIdSupported) {
            // StdID 模式
            if (!initialized) {
                Log.e("StdIDHelper", COMMON_INIT_ERROR_1001);
            }
            result = stdIdAvailable;
        } else {
            if (!IdSdkUtils.initialized) {
                Log.e("IDHelper", COMMON_INIT_ERROR_1001);
            }
            result = IdSdkUtils.supported;
        }
        return result;
    }

    /**
     * In StdID mode this returns null, unlike getDuid's empty string. Otherwise it asks IdManager
     * for the OUID when IdSdkUtils reports support and returns an empty string when it does not.
     */
    public static String getOuid(Context context) {
        if (stdIdSupported) {
            return null;
        } else {
            return !IdSdkUtils.isSupported() ? "" : IdManager.getInstance().getId(IdSdkUtils.getAppContext(context), "OUID");
        }
    }

    /**
     * Upper-case counterpart of the hex loop in aesGcmEncryptHex; null input gives an empty
     * string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        final String HEX = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX.charAt((bytes[i] >> 4) & 0x0f)).append(HEX.charAt(bytes[i] & 0x0f));  // 取出这个字节的高4位，然后与0x0f与运算，得到一个0-15之间的数据，通过HEX.charAt(0-15)即为16进制数
        }
        return sb.toString();
    }
}
