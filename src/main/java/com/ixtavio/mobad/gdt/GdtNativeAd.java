/*
 * Loads native ads through the SDK and turns each returned item into a GdtNativeAdData that
 * carries APK info. load asks the SDK for one ad, and onADLoaded passes the list to
 * handleAdsLoaded. On a pool thread, handleAdsLoaded starts one fetchApkInfo task per item and
 * waits up to 3 seconds on a CountDownLatch sized to the list. Items finished by then are reported
 * as loaded, and a shared AtomicBoolean makes tasks that finish later drop their result. An empty
 * SDK list fails with -30000, and no finished items fails with -30001.
 */
package com.ixtavio.mobad.gdt;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.thread.ThreadPoolTool;
import com.ixtavio.mobad.ad.nativead.NativeAdData;
import com.ixtavio.mobad.ad.nativead.SimpleNativeAdParams;
import com.ixtavio.mobad.base.BaseNativeAd;
import com.ixtavio.mobad.service.stats.StatsReporter;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GdtNativeAd extends BaseNativeAd implements NativeADUnifiedListener {
    private static final String logTag = "f";

    private Context context;
    private String appId;
    private String posId;
    private com.ixtavio.mobad.ad.nativead.NativeAdParams adParams;
    private NativeUnifiedAD nativeAd;
    /**
     * Passed to setMaxVideoDuration on the SDK object in the constructor.
     */
    private final int maxVideoDuration = 60;
    private com.ixtavio.mobad.ad.privacy.PrivacyInfoProvider privacy;

    private String requestToken;
    private long loadStartTime;

    public GdtNativeAd(Context context, String sceneId, String appId, String posId, int supportDeeplink, int materialType, String iconPath, com.ixtavio.mobad.ad.nativead.NativeAdListener mLoadListener, com.ixtavio.mobad.ad.privacy.PrivacyInfoProvider privacy) {
        super(mLoadListener);
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.posId = posId;
        this.nativeAd = new NativeUnifiedAD(context, posId, this);
        this.nativeAd.setMaxVideoDuration(maxVideoDuration);
        // A null or empty icon path becomes "", so SimpleNativeAdParams never receives null.
        String newIconPath = TextUtils.isEmpty(iconPath) ? "" : iconPath;
        this.adParams = new SimpleNativeAdParams(newIconPath, "");
        this.privacy = privacy;
        this.prepareApkCache(this.context);
    }

    @Override
    public int getChannelType() {
        return 0;
    }

    @Override
    public boolean load(String requestToken) {
        this.requestToken = requestToken;
        this.loadStartTime = SystemClock.elapsedRealtime();
        // Requests a single ad and returns true at once; the outcome comes through onADLoaded or
        // onNoAD.
        nativeAd.loadData(1);
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only the reference is dropped; no SDK teardown call is made here.
        nativeAd = null;
    }

    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {
        LogTool.debug(logTag, "GDTNativeAd onADLoaded");
        handleAdsLoaded(list);
    }

    @Override
    public void onNoAD(AdError adError) {
        LogTool.debug(logTag, "GDTNativeAd onNoAD msg=" + adError.getErrorMsg());
        StatsReporter.getInstance().reportLoadFail(appId, "gdt", requestToken, adError.getErrorCode(), SystemClock.elapsedRealtime() - loadStartTime, GdtErrorMessage.build(adError.getErrorCode(), adError.getErrorMsg()));
        notifyLoadError(GdtErrorCode.convert(adError.getErrorCode()), "gdt error msg:" + adError.getErrorMsg());
    }

    /**
     * Runs ApkInfoLoader.prepare on a background thread, so the constructor returns without
     * waiting for it.
     */
    private void prepareApkCache(final Context context) {
        ThreadPoolTool.executeInBackground(new Runnable() {
            @Override
            public void run() {
                ApkInfoLoader.prepare(context);
            }
        });
    }

    /**
     * 取第一条数据的ecpm
     */
    private int getFirstEcpm(List<NativeAdData> adItemDataList) {
        // Returns 0 for a null or empty list. Items are appended as their tasks finish, so the
        // first element is the first item to complete, not necessarily the first in SDK order.
        if (adItemDataList == null || adItemDataList.size() <= 0) {
            return 0;
        }
        return adItemDataList.get(0).getEcpm();
    }

    /**
     * 处理广告数据加载成功的情况
     *
     * @param adDataList 广告数据
     */
    private void handleAdsLoaded(final List<NativeUnifiedADData> adDataList) {
        // A null or empty list counts as a failure with code -30000, reported both to stats and to
        // listeners.
        if (adDataList == null || adDataList.size() <= 0) {
            //加载成功但数据为空
            StatsReporter.getInstance().reportLoadFail(appId, "gdt", requestToken, -30000, SystemClock.elapsedRealtime() - loadStartTime, GdtErrorMessage.build(-30000, ""));
            notifyLoadError(GdtErrorCode.convert(-30000), "gdt error msg: null list");
            return;
        }
        LogTool.debug(logTag, "executeGetDataAsync size = " + adDataList.size());
        // The wait runs on a pool thread, so the SDK callback thread is not blocked for up to 3
        // seconds.
        ThreadPoolTool.execute(new Runnable() {
            @Override
            public void run() {
                //对返回的列表进行转换和包装
                CountDownLatch countDownLatch = new CountDownLatch(adDataList.size());
                // Synchronized because fetch tasks add to it from separate pool threads.
                List<NativeAdData> adItemDataList = Collections.synchronizedList(new ArrayList<NativeAdData>());
                AtomicBoolean ended = new AtomicBoolean(false);

                for (NativeUnifiedADData nativeUnifiedADData : adDataList) {
                    fetchApkInfo(countDownLatch, nativeUnifiedADData, adItemDataList, ended);
                }

                try {
                    //等待3秒，超时就取已有的
                    countDownLatch.await(3, TimeUnit.SECONDS);
                } catch (Exception e) {
                    LogTool.warn(logTag, "execute Get Data Async fail", e);
                } finally {
                    // Set in finally so it becomes true even if the wait throws; any task still
                    // running then drops its item.
                    ended.compareAndSet(false, true);
                }


                // Any non-empty result counts as a success, and its eCPM for stats comes from
                // getFirstEcpm.
                if (adItemDataList.size() > 0) {
                    StatsReporter.getInstance().reportLoadSuccess(appId, "gdt", requestToken, SystemClock.elapsedRealtime() - loadStartTime, getFirstEcpm(adItemDataList));
                    notifyAdsLoaded(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            return true;
                        }
                    }, adItemDataList);
                } else {
                    //加载成功但没有下载卡片数据
                    StatsReporter.getInstance().reportLoadFail(appId, "gdt", requestToken, -30001, SystemClock.elapsedRealtime() - loadStartTime, GdtErrorMessage.build(-30001, ""));
                    notifyLoadError(GdtErrorCode.convert(-30001), "gdt error msg: download apkinfo fail");
                }
            }
        });
    }

    /**
     * 拉取apk信息并创建广告数据
     */
    private void fetchApkInfo(final CountDownLatch countDownLatch, final NativeUnifiedADData nativeUnifiedADData, final List<NativeAdData> list, final AtomicBoolean ended) {
        if (null == nativeUnifiedADData || null == list) {
            if (null != countDownLatch) {
                countDownLatch.countDown();
            }
            return;
        }

        // Each item gets its own pool task, which builds the card including the APK info load.
        ThreadPoolTool.execute(new Runnable() {
            @Override
            public void run() {
                //判断该线程开始执行的时候，是否已经超时
                if (ended.get()) {
                    LogTool.debug(logTag, "download apkInfo but too late for has ended before");
                    return;
                }
                //创建卡片对象
                NativeAdData nativeCard = new GdtNativeAdData(context, nativeUnifiedADData, appId, adParams, requestToken, ApkInfoLoader.load(context, nativeUnifiedADData.getApkInfoUrl()), privacy.getPrivacyInfo());
                //判断是否已经超时，已经超时不回调
                if (ended.get()) {
                    LogTool.debug(logTag, "download apkInfo but too late for has ended");
                    return;
                }
                list.add(nativeCard);
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
            }
        });
    }

}
