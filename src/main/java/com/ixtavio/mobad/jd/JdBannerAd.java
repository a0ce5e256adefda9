/*
 * Wraps a JD banner placement so the framework can load it, put its view in a fixed container and
 * receive its lifecycle events. loadAd records the request id and start time and posts the SDK
 * load to the main thread. Results arrive through adListener, which reports each event to
 * StatsReporter and forwards it through the base class notify methods. Once the ad is in state 5,
 * every callback only logs. A rendered view is placed in the container returned by getAdView; a
 * dismiss hides that container and the next render shows it again.
 */
package com.ixtavio.mobad.jd;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import com.jd.ad.sdk.imp.JadListener;
import com.jd.ad.sdk.imp.banner.JadBanner;
import com.jd.ad.sdk.work.JadPlacementParams;
import com.ixtavio.cmn.an.ui.display.DisplayTool;
import com.ixtavio.mobad.ad.banner.BannerAdListener;
import com.ixtavio.mobad.base.BaseBannerAd;
import com.ixtavio.mobad.service.info.AdInfoProvider;
import com.ixtavio.mobad.service.stats.StatsReporter;

public class JdBannerAd extends BaseBannerAd {
    private JadBanner jadBanner;
    private Context context;
    /**
     * Stable view handed out by getAdView even before any ad arrives; each rendered banner is
     * swapped into it.
     */
    private RelativeLayout container;
    private String slotId;
    private String requestId;
    /**
     * elapsedRealtime at loadAd; fail and render reports send the time elapsed since this as their
     * duration.
     */
    private long requestTime;

    private String adInfo;
    /**
     * exposed and clicked are reset on each load success. As a result, the first exposure and the
     * first click of each loaded ad are reported as first (!exposed, !clicked), and repeats are
     * not.
     */
    private volatile boolean exposed = false;
    private volatile boolean clicked = false;

    public JdBannerAd(Context context, String posId, String templateId, BannerAdListener interactionListener) {
        super(interactionListener);
        // Only the application context is kept, so the wrapper holds no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
        slotId = posId;
        container = new RelativeLayout(this.context);

        JadPlacementParams build = new JadPlacementParams.Builder()
                .setPlacementId(templateId)
                .setSize(360f, 60f) // 广告尺寸，单位dp
                .setCloseHide(false)   // 是否隐藏广告的关闭按钮
                .build();
        // adListener is a field initializer, and those run before this constructor body, so it is
        // already set when passed here.
        jadBanner = new JadBanner(this.context, build, adListener);
    }

    @Override
    public void setBidEcpm(int ecpm, int ecpmLevel) {

    }

    @Override
    public int getBidType() {
        return 0;
    }

    @Override
    public int getEcpm() {
        // The price comes from the SDK's extra data for this banner, read through JdPriceHelper.
        return JdPriceHelper.getEcpm(jadBanner.getJadExtra());
    }

    @Override
    public boolean loadAd(String requestId) {
        this.requestId = requestId;
        requestTime = SystemClock.elapsedRealtime();
        // The method returns true at once; success or failure is known only through adListener.
        com.ixtavio.mobad.service.ThreadManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                jadBanner.loadAd();
            }
        });
        return true;
    }

    @Override
    public View getAdView() {
        return container;
    }

    @Override
    public void destroy() {
        // state 5: already destroyed
        if (getState() != 5) {
            super.destroy();
            // The base destroy runs immediately, while releasing the SDK banner is posted to the
            // main thread.
            com.ixtavio.mobad.service.ThreadManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    jadBanner.destroy();
                }
            });
        }
    }

    private JadListener adListener = new JadListener() {

        @Override
        public void onAdRenderFailed(int code, String message) {
            com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd onRenderFail msg=" + code + "," + message);
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportRenderFail(slotId, "jd", (requestId != null) ? requestId : "", code, SystemClock.elapsedRealtime() - requestTime);
                notifyError(JdErrorCodeMapper.map(code),
                        "jd," + "code:" + code + " ,msg:" + message);
            }
        }

        @Override
        public void onAdLoadSuccess() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd onAdLoadSuccess");
            exposed = false;
            clicked = false;
        }

        @Override
        public void onAdLoadFailed(int code, String message) {
            com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd onNoAD msg=" + code + "," + message);
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportLoadFail(slotId, "jd", (requestId != null) ? requestId : "", code, SystemClock.elapsedRealtime() - requestTime, message);
                notifyError(JdErrorCodeMapper.map(code),
                        "jd," + "code:" + code + " ,msg:" + message);
            }
        }

        @Override
        public void onAdRenderSuccess(View view) {
            com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd onAdRenderSuccess");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "destroy state");
            } else  {
                // A success callback without a view is handled like a render failure, using code
                // -40001 mapped through JdErrorCodeMapper.
                if (view == null) {
                    com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd but not view");
                    StatsReporter.getInstance().reportRenderFail(slotId, "jd", (requestId != null) ? requestId : "", -40001, SystemClock.elapsedRealtime() - requestTime);
                    notifyError(JdErrorCodeMapper.map(-40001),
                            "jd," + "code:-40001 ," + "msg: render fail");
                } else {
                    StatsReporter.getInstance().reportRenderSuccess(slotId, "jd", (requestId != null) ? requestId : "", SystemClock.elapsedRealtime() - requestTime, JdPriceHelper.getPriceInfo(jadBanner));
                    // addBannerView only posts the attach to the main thread, and notifyAdReady is
                    // called without waiting for it.
                    addBannerView(view);
                    notifyAdReady();
                }
            }

        }

        @Override
        public void onAdExposure() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd onADExposure");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "destroy state");
            } else {
                // adInfo is taken at exposure and reused by the close and click reports for this
                // ad.
                adInfo = AdInfoProvider.getInstance().getAdInfo();
                StatsReporter.getInstance().reportExpose(slotId, "jd", requestId, !exposed, adInfo);
                exposed = true;
                notifyExpose();
            }
        }

        @Override
        public void onAdDismissed() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd onADClosed");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportClose(slotId, "jd", requestId, adInfo);
                // Only the container is hidden here; the banner view stays inside it.
                container.setVisibility(View.GONE);
                notifyClose();
            }
        }

        @Override
        public void onAdClicked() {
            com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "JDBannerAd onADClicked");
            if (getState() == 5) {
                com.ixtavio.cmn.an.log.LogTool.debug("JdBannerAd", "destroy state");
            } else {
                StatsReporter.getInstance().reportClick(slotId, "jd", requestId, "1", "", !clicked, adInfo);
                clicked = true;
                notifyClick();
            }
        }
    };


    private void addBannerView(final View view) {
        com.ixtavio.mobad.service.ThreadManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Any previous banner view is cleared, so the container always holds at most one
                // ad view, and the container is shown again after a close hid it.
                container.removeAllViews();
                // Width fills the parent, and height is 60 dp converted to pixels, matching the
                // height requested from the placement.
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                DisplayTool.dip2px(context, 60.0F));
                container.addView(view, params);
                container.setVisibility(View.VISIBLE);
            }
        });
    }

}
