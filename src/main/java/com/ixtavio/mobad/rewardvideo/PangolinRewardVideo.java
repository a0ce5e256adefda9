/*
 * Wraps a Pangolin (TTAdSdk) rewarded video as a BaseRewardAd. load waits through TaskScheduler
 * for SDK init, then loadAd requests the ad and reports load stats; on success postRewardAd
 * attaches an interaction listener and only then stores the ad in ttAd. show plays ttAd on the
 * held Activity, or, when there is none, parks it in RewardAdCache under a time-stamped key and
 * starts an activity whose RewardVideoLauncher callback takes it out and shows it. ttAd, extraInfo
 * and barClicked are shared between SDK callbacks and the public methods, and state 5 checks stop
 * work after destroy.
 */
package com.ixtavio.mobad.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTClientBidding;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.transactivity.api.TransActivityCallback;
import com.ixtavio.cmn.an.transactivity.api.TransActivityLauncher;
import com.ixtavio.mobad.ad.listener.AdListener;
import com.ixtavio.mobad.base.BaseRewardAd;
import com.ixtavio.mobad.service.TaskScheduler;
import com.ixtavio.mobad.service.manager.ServiceManager;
import com.ixtavio.mobad.service.stat.StatsReporter;

import java.util.concurrent.Callable;

public class PangolinRewardVideo extends BaseRewardAd {

    private static final String TAG = "l";

    /**
     * Application context, used for the main looper and for starting the launcher activity, so a
     * caller's Activity is not retained through it.
     */
    private Context appContext;

    /**
     * Set only when the constructor received an Activity; whether it is null decides which path
     * show takes, and destroy clears it.
     */
    private Activity activity;

    private String posId;

    private String codeId;

    private boolean vertical;

    private TTAdNative adNative;

    private Handler mainHandler;

    /**
     * Assigned only inside postRewardAd after the listener is attached; show, getEcpm and the
     * bidding notifications read it, and destroy sets it back to null.
     */
    private TTRewardVideoAd ttAd;

    /**
     * Cleared at each load, filled when the ad shows, then passed to the click and close reports
     * of that show.
     */
    private String extraInfo;

    /**
     * Set only on the no-Activity show path; destroy removes the matching RewardAdCache entry by
     * this key.
     */
    private String cacheKey;

    /**
     * Volatile because it is reset in the posted task and written from SDK click callbacks; it
     * makes only the first bar click of an ad report as first.
     */
    private volatile boolean barClicked = false;

    public PangolinRewardVideo(Context context, String posId, String codeId,
                               boolean vertical, int bidEcpm, TTAdNative adNative, AdListener listener) {
        super(bidEcpm, listener);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        this.appContext = context.getApplicationContext();
        this.posId = posId;
        this.codeId = codeId;
        this.vertical = vertical;
        this.adNative = adNative;
        this.mainHandler = new Handler(appContext.getMainLooper());
    }

    /**
     * Posts to the main thread and from there submits a task that wires up the listener; ttAd is
     * assigned last, so show cannot pick up an ad that has no listener yet.
     */
    private void postRewardAd(final TTRewardVideoAd ad, final String key) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                submitTask(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // Reset for each newly loaded ad so its first bar click is again reported
                        // as the first.
                        barClicked = false;
                        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                                LogTool.d(TAG, "TTRewardedVideoAd onRewardVerify");
                                // Notifies the reward without checking isRewardValid or
                                // rewardType.
                                notifyReward();
                            }

                            @Override
                            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

                            }

                            @Override
                            public void onAdShow() {
                                LogTool.d(TAG, "TTRewardedVideoAd onAdShow");
                                // Fetched at show time so the click and close reports that follow
                                // carry the same value as the show report.
                                extraInfo = ServiceManager.getInstance().getExtraInfo();
                                StatsReporter.getInstance().reportShow(posId, "pangolin", key, true, extraInfo);
                                notifyFinish();
                            }

                            @Override
                            public void onAdVideoBarClick() {
                                LogTool.d(TAG, "TTRewardedVideoAd onAdVideoBarClick");
                                // state 5: destroyed
                                if (getState() == 5) {
                                    return;
                                }
                                // Local copy because destroy may null ttAd on another thread
                                // between the check and the use.
                                TTRewardVideoAd currentAd = ttAd;
                                if (currentAd != null) {
                                    int interactionType = currentAd.getInteractionType();
                                    // The first-click flag is !barClicked: the first click sends
                                    // true and sets barClicked, so every later click of the same
                                    // ad sends false.
                                    StatsReporter.getInstance().reportClick(posId, "pangolin", key, InteractionTypeMapper.getClickAction(interactionType), InteractionTypeMapper.getClickTarget(interactionType), !barClicked, extraInfo);
                                    barClicked = true;
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDuration(0L);
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onAdClose() {
                                LogTool.d(TAG, "TTRewardedVideoAd onAdClose");
                                StatsReporter.getInstance().reportClose(posId, "pangolin", key, extraInfo);
                                // Close is notified before show end, and both follow the close
                                // report.
                                notifyClose(0L);
                                notifyShowEnd();
                            }

                            @Override
                            public void onVideoComplete() {
                                LogTool.d(TAG, "TTRewardedVideoAd onVideoComplete");
                                if (getState() == 5) {
                                    return;
                                }
                                notifyPlayComplete();
                            }

                            @Override
                            public void onVideoError() {
                                LogTool.d(TAG, "TTRewardedVideoAd onVideoError");
                                notifyPlayError("tt, unknown play error");
                            }

                            @Override
                            public void onSkippedVideo() {
                                LogTool.d(TAG, "TTRewardedVideoAd onSkippedVideo");
                            }

                        });
                        ttAd = ad;
                        return true;
                    }

                });
            }
        });

    }

    /**
     * Rechecks init itself; if it is not done, reports -20001 with zero duration and notifies -1
     * instead of calling the SDK.
     */
    private void loadAd(final String key) {
        if (!TTAdSdk.isInitSuccess()) {
            StatsReporter.getInstance().reportLoadFail(posId, "pangolin", key, -20001, 0L);
            notifyError(-1, "tt error not init");
            return;
        }

        int orientation = vertical ? TTAdConstant.VERTICAL : TTAdConstant.HORIZONTAL;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setUserID("")
                .setOrientation(orientation)
                .build();
        // Cleared so a value from an earlier show is not attached to reports for this ad.
        extraInfo = "";
        // Elapsed realtime is monotonic, so each reported load duration is the callback time minus
        // this start.
        final long startTime = SystemClock.elapsedRealtime();
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogTool.d(TAG, "TTRewardedVideoAd onError msg=" + message);
                StatsReporter.getInstance().reportLoadFail(posId, "pangolin", key, code, SystemClock.elapsedRealtime() - startTime);
                // Stats get the raw SDK code, while listeners get the code translated by
                // ErrorCodeMapper.
                notifyError(ErrorCodeMapper.map(code), "tt,code:" + code + ",msg:" + message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                LogTool.d(TAG, "TTRewardedVideoAd onRewardVideoAdLoad");
                StatsReporter r = StatsReporter.getInstance();
                // A null ad is treated as a failed load with code -20000 rather than passed on.
                if (ad == null) {
                    r.reportLoadFail(posId, "pangolin", key, -20000, SystemClock.elapsedRealtime() - startTime);
                    notifyError(-1, "tt, load with null ad");
                } else {
                    r.reportLoadSuccess(posId, "pangolin", key, SystemClock.elapsedRealtime() - startTime, RewardVideoHelper.getEcpm(ad));
                    postRewardAd(ad, key);
                }
            }

            @Override
            public void onRewardVideoCached() {
                LogTool.d(TAG, "TTRewardedVideoAd onRewardVideoCached");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                LogTool.d(TAG, "TTRewardedVideoAd onRewardVideoCached");
            }
        });

    }


    /**
     * Combines the position id with wall-clock millis, e.g. posId "p1" at 12345 ms gives
     * "p1_12345".
     */
    private String buildCacheKey() {
        return posId + "_" + System.currentTimeMillis();
    }


    @Override
    public int getAdType() {
        return 0;
    }

    @Override
    public boolean load(final String key) {
        // Returns true at once; the real outcome arrives later through the listener. The scheduler
        // gets SDK init as its readiness check and state 5 as its cancel check, and loadAd runs
        // once it is ready.
        TaskScheduler.runWhenReady(600L, 10, new TaskScheduler.TaskCondition() {
            @Override
            public boolean isReady() {
                return TTAdSdk.isInitSuccess();
            }

            @Override
            public boolean isCanceled() {
                return getState() == 5;
            }
        }, new Runnable() {
            @Override
            public void run() {
                loadAd(key);
            }
        }, true);
        return true;
    }

    @Override
    public boolean show(boolean playSound) {
        // Read once so the UI-thread runnable works on the same ad even if ttAd changes later.
        final TTRewardVideoAd ad = ttAd;
        if (ad == null) {
            LogTool.d(TAG, "null tt ad");
            return false;
        }

        if (activity != null) {
            UiThreadRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because destroy may run between posting and
                    // execution.
                    if (getState() == 5) {
                        LogTool.d(TAG, "show ad error destroy state");
                        return;
                    }
                    ad.showRewardVideoAd(activity);
                }
            });
        } else {
            // no activity to show on: hand the ad over to a transparent activity
            cacheKey = buildCacheKey();
            RewardAdCache.put(cacheKey, ad);
            TransActivityLauncher.start(appContext, new RewardVideoLauncher(cacheKey));
        }

        return true;
    }

    @Override
    public boolean isReady() {
        // Readiness comes only from the base state, not from whether ttAd is set.
        return getState() == 2;
    }

    @Override
    public int getEcpm() {
        // Reads ttAd through the helper, so after destroy this works on a null ad.
        return RewardVideoHelper.getEcpm(ttAd);
    }


    @Override
    public void sendLossNotification(int ecpm, String priceLevel, int bidFailReason) {
        // Only ecpm is forwarded to the helper; priceLevel and bidFailReason are not used.
        RewardVideoHelper.sendLoss(ttAd, ecpm);
    }


    @Override
    public void sendWinNotification(int price) {
        RewardVideoHelper.sendWin((TTClientBidding) ttAd);
    }


    @Override
    public void destroy() {
        super.destroy();
        // Removing the cached entry means a launcher created afterwards finds no ad and finishes
        // at once.
        RewardAdCache.remove(cacheKey);
        ttAd = null;
        activity = null;
    }


    /**
     * Runs inside the activity started by show and shows the ad stored in RewardAdCache under
     * adKey.
     */
    public static class RewardVideoLauncher extends TransActivityCallback {
        public String adKey;

        public RewardVideoLauncher(String key) {
            this.adKey = key;
        }

        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
            super.onCreate(activity, savedInstanceState);
            LogTool.d(TAG, "onCreate ");
            // Removing rather than reading means each cached ad is shown at most once for its key.
            TTRewardVideoAd ad = RewardAdCache.remove(adKey);
            if (ad == null) {
                LogTool.d(TAG, "error null ad");
                activity.finish();
                return;
            }
            ad.showRewardVideoAd(activity);
        }

        @Override
        public void onResume(Activity activity) {
            super.onResume(activity);
            // Finishes the host activity on every resume, so it does not stay open behind or after
            // the ad started in onCreate.
            activity.finish();
            LogTool.d(TAG, "finish activity");
        }

    }


}
