/*
 * Wraps the JD splash SDK behind SplashAdApi. The constructor sizes the slot and builds the
 * placement params, and loadAd2 stamps the request id and start time, then creates and loads a
 * JadSplash on the main thread. The shared adListener turns SDK callbacks into stats reports and
 * base-class notifications, and a rendered view is placed into the white container that getView
 * returns. The listener's callbacks and the delayed click close check getState() against 5 and
 * then do nothing, so calls made after destroy() are ignored, while load and render failures still
 * report.
 */
package com.ixtavio.mobad.jd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import com.jd.ad.sdk.imp.JadListener;
import com.jd.ad.sdk.imp.splash.JadSplash;
import com.jd.ad.sdk.imp.splash.SplashAd;
import com.jd.ad.sdk.work.JadPlacementParams;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.view.screen.ScreenTool;
import com.ixtavio.mobad.ad.splash.SplashAdApi;
import com.ixtavio.mobad.ad.splash.SplashAdConfig;
import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.service.manager.ServiceManager;

/**
 * SDK广告接口包装类
 *
 */
public class JdSplashAd2 extends com.ixtavio.mobad.AdCache.BaseSplashAd implements SplashAdApi {
    private Context context;
    /**
     * Created once in the constructor and handed out by getView before any ad has rendered, so
     * callers hold a stable view whose child is swapped on each successful render.
     */
    private volatile RelativeLayout container;
    private JadPlacementParams placementParams;
    private String posId;
    private String requestId;
    /**
     * Written on the main thread by loadAd2 and read from getEcpm, destroy and the callbacks,
     * hence volatile; each reader copies it to a local first.
     */
    private volatile JadSplash splashAd;
    private long loadStartTime;
    /**
     * First-time flags: reports pass !clicked and !exposed, so only the first click or exposure
     * after a load is marked as first; onAdLoadSuccess resets both.
     */
    private volatile boolean clicked = false;
    private volatile boolean exposed = false;
    /**
     * Captured at exposure and reused by the click and close reports, so those carry the
     * exposure-time price.
     */
    private String price;

    public static class SplashSize {
        public final int width;
        public final int height;

        /**
         * Missing screen metrics fall back to 1080x1920. For that screen, 0.3778*1080+0.5
         * truncates to 408, giving a full height of 1512; the ratio 1080/1512 is about 0.714, so
         * 1512 is kept, and both sides are converted from px to dp for the SDK.
         */
        public SplashSize(Context ctx) {

            int screenWidth = ScreenTool.getScreenWidth(ctx);
            if (screenWidth <= 0) {
                screenWidth = 1080; // 如果无法获取宽，兜底使用FHD
            }

            int screenHeight = ScreenTool.getScreenHeight(ctx);
            if (screenHeight <= 0) {
                screenHeight = 1920; // 如果无法获取高，兜底使用16:9的高
            }

            int fullSplashHeight = screenHeight - (int) (0.3778f * screenWidth + 0.5f);
            int splashHeight = fitHeight(screenWidth, fullSplashHeight);
            width = ScreenTool.pxToDp(ctx, (float) screenWidth);
            height = ScreenTool.pxToDp(ctx, (float) splashHeight);
        }

        // 将宽高比限制在 0.49 到 0.75 之间
        private int fitHeight(int screenWidth, int fullSplashHeight) {
            // Example: width 1080 and full height 792 give ratio 1.36, so the height becomes
            // 1080/0.75 = 1440; full height 2392 gives about 0.45, so it becomes 1080/0.49,
            // truncated to 2204. A zero full height yields an infinite ratio and takes the 0.75
            // branch.
            float ratio = (float) screenWidth / (float) fullSplashHeight;
            if (ratio <= 0.49f) {
                return (int) (screenWidth / 0.49f);
            }
            // 3 : 4
            if (ratio >= 0.75f) {
                return (int) (screenWidth / 0.75f);
            }
            return fullSplashHeight;
        }
    }


    public JdSplashAd2(Context context, String posId, String sspId, SplashAdConfig config, SplashAdListener listener) {
        super(listener);
        // The application context is kept, so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.posId = posId;
        container = new RelativeLayout(this.context);
        container.setBackgroundColor(Color.WHITE);
        SplashSize splashSize = new SplashSize(this.context);
        JadPlacementParams.Builder builder = new JadPlacementParams.Builder().setPlacementId(sspId);
        // Defaults to 5 when no config is given; otherwise config.tolerateTime is passed through
        // unchanged.
        float fetchDelay = 5;
        if (config != null) {
            fetchDelay = config.tolerateTime;
        }
        placementParams = builder.setTolerateTime(fetchDelay)
                .setCloseHide(false)
                .setSize(splashSize.width, splashSize.height)
                .setSplashAdClickAreaType(0)
                .build();
    }

    @Override
    public boolean loadAd2(String requestId) {
        // The request id and start time are set before the work is posted, so load and render
        // durations are measured from this call.
        this.requestId = requestId;
        loadStartTime = SystemClock.elapsedRealtime();
        // The old JadSplash is destroyed before its replacement is created, so repeated calls
        // leave one live SDK ad; true is returned at once and the result arrives through
        // adListener.
        com.ixtavio.mobad.service.MainThreadExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SplashAd ad = splashAd;
                if (ad != null) {
                    ad.destroy();
                }
                splashAd = new JadSplash(context, placementParams, adListener);
                splashAd.loadAd();
            }
        });
        return true;
    }
    @Override
    public int getEcpm() {
        // Reads the current ad once so a concurrent reload cannot swap it between the null check
        // and the eCPM lookup; 0 is returned before any load.
        JadSplash splash = this.splashAd;
        return splash == null ? 0 : JdEcpmHelper.getEcpm(splash.getJadExtra());
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onActivity(Activity activity) {

    }

    @Override
    public void destroy() {
        // Nothing is done when the state is already 5, so a second call has no effect; the
        // captured local makes the posted task destroy the instance seen now, even if splashAd
        // changes later.
        if (getState() != 5) {
            super.destroy();
            JadSplash ad = splashAd;
            if (ad != null) {
                com.ixtavio.mobad.service.MainThreadExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ad.destroy();
                    }
                });
            }
        }
    }

    /**
     * Shared by every JadSplash that loadAd2 creates, so all callbacks read the latest requestId,
     * price and splashAd fields.
     */
    public JadListener adListener = new JadListener(){
        @Override
        public void onAdExposure() {
            LogTool.debug("JdSplashAd", "JDSplashAd onADExposure");
            if (getState() == 5) {
                LogTool.debug("JdSplashAd", "destroy state");
                return;
            }
            // The price is fetched here, at exposure, and kept in the field for the later click
            // and close reports.
            price = ServiceManager.getInstance().getPrice();
            com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportExposure(posId, "jd", requestId, !exposed, price);
            exposed = true;
            setCallbackInfo("");
        }

        @Override
        public void onAdLoadSuccess() {
            LogTool.debug("JdSplashAd", "JDSplashAd loadSuccess");
            // Only the flags are reset here; notifyLoaded waits until onAdRenderSuccess delivers a
            // view.
            exposed = false;
            clicked = false;
        }

        @Override
        public void onAdDismissed() {
            LogTool.debug("JdSplashAd", "JDSplashAd onADClosed");
            if (getState() == 5) {
                LogTool.debug("JdSplashAd", "destroy state");
                return;
            }
            com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportClose(posId, "jd", requestId, price);
            // The base class is told to close first, then the SDK ad is released.
            closeAfterDismiss();
            SplashAd ad = splashAd;
            if (ad != null) {
                ad.destroy();
            }
        }

        @Override
        public void onAdClicked() {
            LogTool.debug("JdSplashAd", "JDSplashAd onADClicked");
            if (getState() == 5) {
                LogTool.debug("JdSplashAd", "destroy state");
                return;
            }
            // The first click after a load is flagged true and later clicks false; the SDK ad is
            // destroyed right after notifyClick.
            com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportClick(posId, "jd", requestId, "1", "", !clicked, price);
            clicked = true;
            notifyClick();
            SplashAd ad = splashAd;
            if (ad != null) {
                ad.destroy();
            }
            // The close is reported and the splash closed 500 ms after the click rather than at
            // once, unless the splash was destroyed meanwhile.
            com.ixtavio.mobad.service.MainThreadExecutor.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() == 5) {
                        return;
                    }
                    com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportClose(posId, "jd", requestId, price);
                    closeAfterDismiss();
                }
            }, 500);
        }

        @Override
        public void onAdLoadFailed(int i, String s) {
            LogTool.debug("JdSplashAd", "JDSplashAd onNoAD msg=" + i +","+ s);
            // A null requestId is reported as an empty string; the duration counts from the last
            // loadAd2 call.
            com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportLoadFail(posId, "jd", requestId != null ? requestId : "",
                    i, SystemClock.elapsedRealtime() - loadStartTime, s);
            notifyFailed(JdErrorCodes.toAdErrorCode(i), "jd,code:" + i + " ,msg:" + s);
        }

        @Override
        public void onAdRenderFailed(int i, String s) {
            LogTool.debug("JdSplashAd", "JDBannerAd onRenderFail code = " + i + "," + s);
            com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportRenderFail(posId, "jd", requestId != null ? requestId : "",
                    i, SystemClock.elapsedRealtime() - loadStartTime);
            notifyFailed(JdErrorCodes.toAdErrorCode(i), "jd,code:" + i + " ,msg:" + s);
        }

        @Override
        public void onAdRenderSuccess(View view) {
            LogTool.debug("JdSplashAd", "JDSplashAd onAdRenderSuccess");
            // A missing view counts as a render failure under -40001, reported through the same
            // stats and error mapping as onAdRenderFailed.
            if (view == null) {
                LogTool.debug("JdSplashAd", "JDSplashAd but not view");
                com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportRenderFail(posId, "jd", requestId != null ? requestId : "",
                        -40001, SystemClock.elapsedRealtime() - loadStartTime);
                notifyFailed(JdErrorCodes.toAdErrorCode(-40001), "jd,code:" + -40001 + " ,msg: render fail");
            } else {
                // Success is reported with the splash eCPM; the view is then handed to showAdView,
                // whose container update is posted to the main thread, and notifyLoaded is called.
                com.ixtavio.mobad.service.stats.StatsReporter.getInstance().reportLoadSuccess(posId, "jd", requestId != null ? requestId : "",
                        SystemClock.elapsedRealtime() - loadStartTime, JdEcpmHelper.getSplashEcpm(splashAd));
                showAdView(view);
                notifyLoaded();
            }
        }

        private void showAdView(View view) {
            com.ixtavio.mobad.service.MainThreadExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again inside the posted task, because destroy may run
                    // between posting and running; removeAllViews keeps one ad view in the
                    // container across reloads.
                    if (getState() != 5) {
                        container.removeAllViews();
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        container.addView(view, lp);
                    }
                }
            });
        }
    };
}
