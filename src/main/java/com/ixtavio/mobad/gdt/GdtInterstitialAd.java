/*
 * Wraps the SDK's unified interstitial ad. The constructor creates the SDK object, load records
 * the token and start time and starts the SDK load, and show posts the SDK show call to the main
 * thread unless the state is 5. Listeners are told the ad is loaded only at onRenderSuccess, not
 * at onADReceive; onNoAD and onRenderFail report failures. Exposure captures reportExtra from
 * ServiceManager, and the later click and close reports reuse that value. Bid notifications and
 * eCPM lookups are delegated to GdtBidding, and destroy closes and destroys the SDK object before
 * dropping it.
 */
package com.ixtavio.mobad.gdt;

import android.app.Activity;
import android.os.SystemClock;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.mobad.base.BaseInterstitialAd;
import com.ixtavio.mobad.service.MainThreadHelper;
import com.ixtavio.mobad.service.manager.ServiceManager;
import com.ixtavio.mobad.service.stats.StatsReporter;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.concurrent.Callable;

public class GdtInterstitialAd extends BaseInterstitialAd {

    private String appId;
    private String posId;
    private String sceneId;
    private String requestToken;
    private String reportExtra;

    private long loadStartTime;

    /**
     * Set by onADClicked: the first click after a load passes true as the first-time flag to
     * reportClick, and the flag then stays true until the notifyLoaded callable clears it.
     */
    private volatile boolean exposed = false;

    private UnifiedInterstitialAD interstitialAd;

    /**
     * 构造方法
     *
     * @param activity        activity对象
     * @param sceneId         场景id
     * @param appId           appid
     * @param posId           代码位id
     * @param mInsertListener 插屏回调
     */
    public GdtInterstitialAd(final Activity activity, final String sceneId, final String appId, final String posId, int supportDeeplink, final com.ixtavio.mobad.ad.interstitial.InterstitialAdListener mInsertListener) {
        super(supportDeeplink, mInsertListener);
        this.appId = appId;
        this.posId = posId;
        this.sceneId = sceneId;
        // The SDK object is created here, so it already exists when load or show is first called.
        this.createInterstitialAd(activity);

    }

    @Override
    public int getChannelType() {
        return 0;
    }

    @Override
    public boolean load(String requestToken) {
        this.requestToken = requestToken;
        this.reportExtra="";
        // This is the start time for the duration in both the load-success and load-failure
        // reports.
        loadStartTime = SystemClock.elapsedRealtime();
        // Returns true at once; the outcome arrives through onRenderSuccess, onNoAD or
        // onRenderFail.
        interstitialAd.loadAD();
        return true;
    }


    @Override
    public boolean show(final Activity activity) {
        // A null activity returns false before anything is posted.
        if (null == activity) {
            LogTool.debug("GDTInterstitialAd", "doShow but null activity");
            return false;
        }

        // True is returned once the task is posted, even if that task later skips the show because
        // the state is 5.
        MainThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                //状态5表示已销毁
                if (getState() == 5) {
                    LogTool.debug("GDTInterstitialAd", "show ad error destroy state");
                    return;
                }
                interstitialAd.show(activity);
            }
        });

        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        // close runs before destroy. Once the field is null both calls are skipped, so a repeated
        // destroy only repeats super.destroy.
        if (interstitialAd != null) {
            interstitialAd.close();
            interstitialAd.destroy();
        }
        interstitialAd = null;
    }

    @Override
    public void notifyBidWin(int ecpm) {
        // GdtBidding sends the win; the ecpm argument is not passed on.
        GdtBidding.notifyWin(interstitialAd);
    }

    @Override
    public void notifyBidLoss(int ecpm, String ecpmLevel, int adnId) {
        // Only ecpm is passed to GdtBidding; ecpmLevel and adnId are not used.
        GdtBidding.notifyLoss(ecpm, interstitialAd);
    }

    @Override
    public int getEcpm() {
        return GdtBidding.getBidEcpm(this, interstitialAd);
    }

    private void createInterstitialAd(final Activity activity) {
        interstitialAd = new UnifiedInterstitialAD(activity, posId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                // Receiving data does not count as loaded; listeners are told only after rendering
                // succeeds.
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onADReceive");
            }

            @Override
            public void onNoAD(AdError adError) {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onNoAD msg=" + adError.getErrorMsg());
                StatsReporter.getInstance().reportLoadFail(appId, "gdt", requestToken, adError.getErrorCode(), SystemClock.elapsedRealtime() - loadStartTime, GdtErrorMessage.build(adError.getErrorCode(), adError.getErrorMsg()));
                notifyLoadFailed(GdtErrorCode.convert(adError.getErrorCode()), "gdt," +
                        "code:" + adError.getErrorCode() + ", msg:" + adError.getErrorMsg());
            }

            @Override
            public void onADOpened() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onADOpened");
            }

            @Override
            public void onADExposure() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onADExposure");

                reportExtra = ServiceManager.getInstance().getReportExtra();
                // Every exposure is reported with the first-time flag set to true, unlike clicks,
                // which use the flag.
                StatsReporter.getInstance().reportExposure(appId, "gdt", requestToken, true, reportExtra);
                notifyAdExposure();
            }

            @Override
            public void onADClicked() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onADClicked");
                StatsReporter.getInstance().reportClick(appId, "gdt", requestToken, "1", "", !exposed, reportExtra);
                exposed = true;
                notifyAdClick();
            }

            @Override
            public void onADLeftApplication() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onADLeftApplication");
            }

            @Override
            public void onADClosed() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onADClosed");
                StatsReporter.getInstance().reportClose(appId, "gdt", requestToken, reportExtra);
                notifyClose();
            }

            @Override
            public void onRenderSuccess() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onRenderSuccess");
                // The duration runs up to render success, so it covers rendering as well as
                // fetching.
                StatsReporter.getInstance().reportLoadSuccess(appId, "gdt", requestToken, SystemClock.elapsedRealtime() - loadStartTime, GdtBidding.getEcpm(interstitialAd));
                // The callable given to notifyLoaded clears the click flag, so the first click of
                // each newly loaded ad counts as first-time.
                notifyLoaded(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        exposed = false;
                        return true;
                    }
                });
            }

            @Override
            public void onRenderFail() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onRenderFail");
                // The stats report uses code -1, with a message built by GdtErrorMessage from 6000
                // and "un Fail". Listeners get GdtErrorCode.convert(-1).
                StatsReporter.getInstance().reportLoadFail(appId, "gdt", requestToken, -1, SystemClock.elapsedRealtime() - loadStartTime, GdtErrorMessage.build(6000, "un Fail"));
                notifyLoadFailed(GdtErrorCode.convert(-1), "gdt," +
                        "code: -1, msg: render fail");
            }

            @Override
            public void onVideoCached() {
                LogTool.debug("GDTInterstitialAd", "GDTInterstitialAd onVideoCached");
            }
        });
    }
}
