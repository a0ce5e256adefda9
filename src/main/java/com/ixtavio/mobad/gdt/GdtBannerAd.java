/*
 * Wraps the SDK's unified banner view as a BaseBannerAd. The constructor builds the banner view at
 * once and posts a main-thread task that places it inside the RelativeLayout that getAdView
 * returns. load stores the request token and starts the SDK load, and the SDK listener then
 * reports load success or failure, exposure, click and close to StatsReporter and forwards each
 * one to the base class notify methods. The exposed and clicked flags mark only the first exposure
 * and the first click after each received ad as first-time, and onADReceive resets them. When the
 * state is 5, the listener callbacks other than onNoAD, onADReceive and onADLeftApplication return
 * early, as does the placement task.
 */
package com.ixtavio.mobad.gdt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.mobad.base.BaseBannerAd;
import com.ixtavio.mobad.service.MainThreadHelper;
import com.ixtavio.mobad.service.manager.ServiceManager;
import com.ixtavio.mobad.service.stats.StatsReporter;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.util.AdError;

public class GdtBannerAd extends BaseBannerAd {

    private Context context;
    private String appId;
    private String posId;

    /**
     * Wrapper layout handed to callers by getAdView. It is created before the banner view, so the
     * posted placement task finds it non-null, and it stays after the banner view is destroyed on
     * close or destroy.
     */
    private RelativeLayout rootView;

    private UnifiedBannerView bannerView;
    private String requestToken;
    private String reportExtra;

    private long loadStartTime;

    /**
     * Becomes true after the first exposure report for the current ad, so later reports pass false
     * as the first-time flag. It is volatile so writes made in SDK callbacks are visible to other
     * threads.
     */
    private volatile boolean exposed = false;
    private volatile boolean clicked = false;

    private boolean autoRefresh;

    /**
     * 构造方法
     *
     * @param activity      activity对象
     * @param appId         appid
     * @param posId         代码位id
     * @param autoRefresh   是否自动刷新
     * @param adListener    banner回调
     */
    public GdtBannerAd(final Activity activity, final String appId, final String posId, final boolean autoRefresh, final com.ixtavio.mobad.ad.banner.BannerAdListener adListener) {
        super(adListener);
        // Only the application context is kept in a field; the activity is passed to the SDK view
        // and is not stored.
        this.context = activity.getApplicationContext();
        this.appId = appId;
        this.posId = posId;
        this.autoRefresh = autoRefresh;
        this.rootView = new RelativeLayout(context);
        // Runs last so that posId and autoRefresh are already set when the view is built and its
        // refresh interval is chosen.
        createBannerView(activity);
    }


    /**
     * 销毁bannerview
     */
    private void destroyBanner() {
        // Teardown is posted to the main thread because it changes views, and it does nothing if
        // the state is 5 at the moment it runs.
        MainThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                //状态5表示已销毁
                if (5 == GdtBannerAd.this.getState()) {
                    return;
                }
                if (rootView != null) {
                    rootView.removeAllViews();
                }
                if (bannerView != null) {
                    bannerView.destroy();
                }
                // Clearing the field makes getEcpm return 0 and turns the bid notifications into
                // no-ops afterwards.
                bannerView = null;
            }
        });
    }


    @Override
    public int getChannelType() {
        return 0;
    }

    @Override
    public void updateStyle(int skin, int shape) {

    }

    @Override
    public boolean load(String requestToken) {
        LogTool.debug("GDTBannerAd", "GDTBannerAd loadAd");
        this.requestToken = requestToken;
        // Cleared on each load. onADExposure fills it in, and the later close and click reports
        // reuse the value captured at exposure.
        this.reportExtra = "";
        // Returns true at once; the result arrives later through onADReceive or onNoAD.
        loadAd();
        return true;
    }

    @Override
    public View getAdView() {
        return rootView;
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyBanner();
    }

    @Override
    public void notifyBidWin(int ecpm) {
        if (bannerView != null) {
            // The SDK receives a fixed price of 0 here, whatever ecpm is passed in.
            bannerView.sendWinNotification(0);
        }
    }

    @Override
    public void notifyBidLoss(int ecpm, String ecpmLevel, int adnId) {
        if (bannerView != null) {
            // The loss reason comes from GdtBidding.toLossReason(ecpm), and the price sent is 0.
            bannerView.sendLossNotification(0, GdtBidding.toLossReason(ecpm), "");
        }
    }

    @Override
    public int getEcpm() {
        // Returns 0 when no banner view exists, for example after close or destroy.
        return null == bannerView ? 0 : bannerView.getECPM();
    }

    private void createBannerView(final Activity activity) {
        bannerView = new UnifiedBannerView(activity, posId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                LogTool.debug("GDTBannerAd", "GDTBannerAd onNoAD msg=" + adError.getErrorMsg());
                reportError(adError.getErrorCode(), GdtErrorMessage.build(adError.getErrorCode(), adError.getErrorMsg()));
                // Stats get the raw SDK code, while listeners get the code mapped by
                // GdtErrorCode.convert and a message of the form "gdt,code:N ,msg:text".
                notifyLoadFailed(GdtErrorCode.convert(adError.getErrorCode()), "gdt," + "code:" + adError.getErrorCode() + " ,msg:" + adError.getErrorMsg());
            }

            @Override
            public void onADReceive() {
                LogTool.debug("GDTBannerAd", "GDTBannerAd onADReceive");
                FrameLayout frameLayout = bannerView;
                if (frameLayout != null) {
                    frameLayout.setBackgroundColor(Color.WHITE);
                }
                exposed = false;
                clicked = false;
                // The duration and eCPM are recorded before listeners are notified, so listener
                // work does not add to the measured time.
                reportDuration();
                notifyLoadSuccess();
            }

            @Override
            public void onADExposure() {
                LogTool.debug("GDTBannerAd", "GDTBannerAd onADExposure");
                if (5 == getState()) {
                    return;
                }
                reportExtra = ServiceManager.getInstance().getReportExtra();
                // !exposed is true only for the first exposure since the last onADReceive; with
                // auto refresh, each newly received ad resets the flag.
                StatsReporter.getInstance().reportExposure(appId, "gdt", requestToken, !exposed, reportExtra);
                exposed = true;
                notifyExposure();
            }

            @Override
            public void onADClosed() {
                LogTool.debug("GDTBannerAd", "GDTBannerAd onADClosed");
                if (5 == getState()) {
                    return;
                }
                StatsReporter.getInstance().reportClose(appId, "gdt", requestToken, reportExtra);
                // Hides the wrapper and destroys the view here, so a later destroyBanner finds
                // bannerView null and only clears the layout.
                rootView.setVisibility(View.GONE);
                //销毁广告控件
                if (bannerView != null) {
                    bannerView.destroy();
                    bannerView = null;
                }
                notifyClose();
            }

            @Override
            public void onADClicked() {
                LogTool.debug("GDTBannerAd", "GDTBannerAd onADClicked");
                if (5 == getState()) {
                    return;
                }
                // Uses the same first-time pattern as exposures, but with the clicked flag.
                StatsReporter.getInstance().reportClick(appId, "gdt", requestToken, "1", "", !clicked, reportExtra);
                clicked = true;
                notifyClick();
            }

            @Override
            public void onADLeftApplication() {
                LogTool.debug("GDTBannerAd", "GDTBannerAd onADLeftApplication");
            }
        });
        //刷新间隔
        bannerView.setRefresh(autoRefresh ? 30 : 0);
        // The refresh interval is 30 when autoRefresh is true and 0 otherwise.
        bannerView.setDownConfirmPolicy(DownAPPConfirmPolicy.Default);
        //在主线程中将广告控件添加到根布局
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after the constructor returns. If bannerView has been nulled by
        // then, or rootView is missing, it reports a load failure with code -1 instead of placing
        // the view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (5 == getState()) {
                    return;
                }
                if (bannerView == null) {
                    notifyLoadFailed(-1, "gdt, banner ad is null");
                    return;
                }
                if (rootView == null) {
                    notifyLoadFailed(-1, "gdt, banner receive but not RootView");
                    return;
                }
                // Removes earlier children so the wrapper never holds two banner views.
                rootView.removeAllViews();
                // The width is the full screen width in pixels, and the height is 57 dp converted
                // to pixels by dipToPx.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(com.ixtavio.cmn.an.ui.screen.ScreenUtils.getScreenWidth(context),
                        com.ixtavio.cmn.an.ui.screen.ScreenUtils.dipToPx(context, 57.0F));
                rootView.addView(bannerView, params);
                rootView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 获取广告
     */
    private void loadAd() {
        // reportError and reportDuration both subtract this start time to get the load duration.
        loadStartTime = SystemClock.elapsedRealtime();
        bannerView.loadAD();
    }

    /**
     * 上报加载失败
     */
    private void reportError(int errorCode, String msg) {
        // The duration is elapsedRealtime minus loadStartTime: a load started at 10000 ms that
        // fails at 10750 ms reports 750. A null token is sent as an empty string.
        StatsReporter.getInstance().reportLoadFail(appId, "gdt", requestToken == null ? "" : requestToken, errorCode, SystemClock.elapsedRealtime() - loadStartTime, msg);
    }

    /**
     * 上报加载成功及耗时
     */
    private void reportDuration() {
        StatsReporter.getInstance().reportLoadSuccess(appId, "gdt", requestToken == null ? "" : requestToken, SystemClock.elapsedRealtime() - loadStartTime, getEcpm());
    }
}
