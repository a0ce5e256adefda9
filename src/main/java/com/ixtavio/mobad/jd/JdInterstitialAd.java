/*
 * Wraps a JD interstitial placement so the framework can load it, show it on an activity and
 * receive its lifecycle events. loadAd records the request id and start time and posts the SDK
 * load to the main thread, and showAd later posts the display the same way. adListener reports
 * each SDK event to StatsReporter and forwards it through the base class notify methods; once the
 * ad is in state 5, it only logs. A successful render signals readiness without attaching any
 * view, because display goes through showInterstitialAd.
 */
package com.ixtavio.mobad.jd;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.jd.ad.sdk.imp.JadListener;
import com.jd.ad.sdk.imp.interstitial.JadInterstitial;
import com.jd.ad.sdk.work.JadPlacementParams;
import com.ixtavio.mobad.ad.interstitial.InterstitialAdListener;
import com.ixtavio.mobad.base.BaseInterstitialAd;
import com.ixtavio.mobad.service.info.AdInfoProvider;
import com.ixtavio.mobad.service.stats.StatsReporter;

public class JdInterstitialAd extends BaseInterstitialAd {
    private JadInterstitial jadInterstitial;
    private String slotId;
    private String requestId;
    /**
     * elapsedRealtime at loadAd, used for the durations in fail and render reports.
     */
    private long requestTime;
    private String adInfo;
    /**
     * Both flags are reset on each load success, so the first exposure and first click of each
     * loaded ad are flagged as first in the stats.
     */
    private volatile boolean exposed = false;
    private volatile boolean clicked = false;

    public JdInterstitialAd(Context context, String posId, String templateId, int timeOut, InterstitialAdListener interactionListener) {
        // timeOut is only passed to the base class; JdAdCreator supplies 600000.
        super(timeOut, interactionListener);
        Context appContext = context.getApplicationContext();
        slotId = posId;
        JadPlacementParams placementParams = new JadPlacementParams.Builder().setPlacementId(templateId)
                .setCloseHide(false)   // 是否隐藏广告的关闭按钮
                .setSize(320,233).build();
        // adListener is a field initializer, so it is already set before this constructor body
        // uses it.
        jadInterstitial = new JadInterstitial(appContext, placementParams, adListener);
    }

    @Override
    public boolean showAd(Activity activity) {
        com.ixtavio.mobad.service.ThreadManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The posted runnable captures the activity, and showAd returns true before the
                // show actually runs.
                jadInterstitial.showInterstitialAd(activity);
            }
        });
        return true;
    }

    @Override
    public int getBidType() {
        return 0;
    }

    @Override
    public int getEcpm() {
        // The price is read from the SDK's extra data through JdPriceHelper, in the same way as
        // for the banner.
        return JdPriceHelper.getEcpm(jadInterstitial.getJadExtra());
    }

    @Override
    public boolean loadAd(String requestId) {
        this.requestId = requestId;
        requestTime = SystemClock.elapsedRealtime();

        com.ixtavio.mobad.service.ThreadManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                jadInterstitial.loadAd();
            }
        });
        return true;
    }

    @Override
    public void destroy() {
        // state 5: already destroyed
        if (getState() != 5) {
            // The base destroy runs immediately, while releasing the SDK object is posted to the
            // main thread.
            super.destroy();
            com.ixtavio.mobad.service.ThreadManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    jadInterstitial.destroy();
                }
            });
        }
    }

    public JadListener adListener = new JadListener() {

        @Override
        public void onAdRenderFailed(int code, String message) {
            com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDBannerAd onRenderFail=" + code + "," + message);
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportRenderFail(slotId, "jd", (requestId != null) ? requestId : "", code, SystemClock.elapsedRealtime() - requestTime);
                notifyError(JdErrorCodeMapper.map(code),
                        "jd," + "code:" + code + " ," + "msg:" + message);
            }
        }

        @Override
        public void onAdLoadSuccess() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDInterAd onAdLoadSuccess");
            exposed = false;
            clicked = false;
        }

        @Override
        public void onAdLoadFailed(int code, String message) {
            com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDInterAd onNoAD msg=" + code + "," + message);
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportLoadFail(slotId, "jd", (requestId != null) ? requestId : "", code, SystemClock.elapsedRealtime() - requestTime, message);
                notifyError(JdErrorCodeMapper.map(code), "jd," + "code:" + code + " ," + "msg:" + message);
            }
        }

        @Override
        public void onAdRenderSuccess(View view) {
            com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDInterAd onAdRenderSuccess");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "destroy state");
            } else {
                // A success callback without a view is treated as a render failure with code
                // -40001.
                if (view == null) {
                    com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDInterAd but not view");
                    StatsReporter.getInstance().reportRenderFail(slotId, "jd", (requestId != null) ? requestId : "", -40001, SystemClock.elapsedRealtime() - requestTime);
                    notifyError(JdErrorCodeMapper.map(-40001), "jd," + "code:-40001 ," + "msg: render fail");
                } else {
                    StatsReporter.getInstance().reportRenderSuccess(slotId, "jd", (requestId != null) ? requestId : "", SystemClock.elapsedRealtime() - requestTime, JdPriceHelper.getPriceInfo(jadInterstitial));
                    // The rendered view is not kept; the ad is displayed later through showAd.
                    notifyAdReady();
                }
            }

        }

        @Override
        public void onAdExposure() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDInterAd onADExposure");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "destroy state");
            } else {
                // The adInfo captured at exposure is the value that the close and click reports
                // send.
                adInfo = AdInfoProvider.getInstance().getAdInfo();
                StatsReporter.getInstance().reportExpose(slotId, "jd", requestId, !exposed, adInfo);
                exposed = true;
                notifyExpose();
            }
        }

        @Override
        public void onAdDismissed() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDInterAd onADClosed");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportClose(slotId, "jd", requestId, adInfo);
                notifyClose();
            }
        }

        @Override
        public void onAdClicked() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "JDInterAd onADClicked");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdInterAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportClick(slotId, "jd", requestId, "1", "", !clicked, adInfo);
                clicked = true;
                notifyClick();
            }
        }
    };
}
