/*
 * Loads one template-rendered feed ad through the SDK's JadFeed and hands it to the base class as
 * a JdFeedView. doLoad records the start time and passes the work to TaskDispatcher.execute.
 * There, loadAdWith builds placement params from slotId and the size from AdSize, then starts the
 * load. The anonymous JadListener turns SDK callbacks into stat reports keyed by posId and into
 * notify calls on the base class. It creates the JdFeedView only on a successful render, so
 * callbacks before that pass a null view. Each callback except onAdLoadSuccess drops its event in
 * state 5, and destroy releases the SDK object once through a dispatched task.
 */
package com.ixtavio.mobad.jd;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jd.ad.sdk.imp.JadListener;
import com.jd.ad.sdk.imp.feed.JadFeed;
import com.jd.ad.sdk.work.JadPlacementParams;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.view.screen.ScreenUtils;
import com.ixtavio.mobad.ad.feed.AdError;
import com.ixtavio.mobad.ad.feed.AdSizeSpec;
import com.ixtavio.mobad.ad.feed.NativeTemplateAdListener;
import com.ixtavio.mobad.ad.feed.NativeTemplateAdView;
import com.ixtavio.mobad.base.BaseNativeTemplateAd;
import com.ixtavio.mobad.service.TaskDispatcher;
import com.ixtavio.mobad.service.config.ServiceConfig;
import com.ixtavio.mobad.service.stat.StatReporter;

import java.util.ArrayList;

public class JdFeedAd extends BaseNativeTemplateAd {
    /**
     * Holds the application context rather than the one passed to the constructor.
     */
    private Context context;
    private String slotId;
    private String posId;
    /**
     * Replaced by each loadAdWith call and null until the first one runs, which is why destroy
     * checks it.
     */
    public JadFeed feedAd;
    /**
     * Computed once in the constructor and reused for every load.
     */
    private JdFeedAd.AdSize adSize;
    /**
     * Elapsed-realtime start of the current load; stat reports subtract it from the current
     * elapsed realtime to get the duration in milliseconds.
     */
    private long loadStartTime;
    /**
     * Report extra stored by the last exposure and sent with later click and close reports; null
     * until an exposure has been reported.
     */
    private String token;

    public JdFeedAd(Context context, AdSizeSpec sizeSpec, String posId, String slotId, NativeTemplateAdListener listener) {
        super(listener);
        this.context = context.getApplicationContext();
        this.posId = posId;
        this.slotId = slotId;
        this.adSize = new JdFeedAd.AdSize(this.context, sizeSpec);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean doLoad(final String sessionId) {
        // The start time is taken before dispatching, so any time spent waiting in the task queue
        // counts toward the reported duration.
        this.loadStartTime = SystemClock.elapsedRealtime();
        TaskDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                JdFeedAd.this.loadAdWith(sessionId, JdFeedAd.this.posId, JdFeedAd.this.slotId);
            }
        });
        // Returns true at once; the outcome arrives later through the listener's notify calls.
        return true;
    }

    private void loadAdWith(final String sessionId, final String posId, final String placementId) {
        // The slot id becomes the SDK placement id, while posId is used only for stat reports.
        // Width and height come from AdSize as floats.
        JadPlacementParams params = (new com.jd.ad.sdk.work.JadPlacementParams.Builder()).setPlacementId(placementId).setCloseHide(false).setSize((float)this.adSize.width, (float)this.adSize.height).build();
        this.feedAd = new JadFeed(this.context, params, new JadListener() {
            // Set only in onAdRenderSuccess; load or render failures before that pass null to the
            // notify methods.
            public NativeTemplateAdView feedView = null;
            // Per-load flags: the first click or exposure after a load is reported with a
            // first-time flag of true and later ones with false. onAdLoadSuccess resets both.
            public volatile boolean clicked = false;
            public volatile boolean exposed = false;

            @Override
            public void onAdLoadFailed(int code, String msg) {
                // State 5 is what the code logs as the destroy state; events arriving in it are
                // only logged.
                if(JdFeedAd.this.getState() == 5) {
                    LogTool.debug("JdNativeTemplateAd", "destroy state");
                } else {
                    LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd onNoAD msg=" + code + "," + msg);
                    // A null session id is reported as an empty string. The raw SDK code goes to
                    // the stat report, and the listener gets it mapped through JdErrorCodes.
                    StatReporter.getInstance().reportLoadFail(posId, "jd", sessionId == null ? "" : sessionId, code, SystemClock.elapsedRealtime() - JdFeedAd.this.loadStartTime, msg);
                    JdFeedAd.this.notifyFail(JdErrorCodes.toAdCode(code), "jd,code:" + code + " ,msg:" + msg);
                }

            }

            @Override
            public void onAdRenderFailed(int code, String msg) {
                if(JdFeedAd.this.getState() == 5) {
                    LogTool.debug("JdNativeTemplateAd", "destroy state");
                } else {
                    LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd onRenderFail msg=" + code + "," + msg);
                    StatReporter.getInstance().reportFail(posId, "jd", sessionId == null ? "" : sessionId, code, SystemClock.elapsedRealtime() - JdFeedAd.this.loadStartTime);
                    // Render failures use the fixed error -1 and the current feedView, which is
                    // null unless a render on this listener has already succeeded.
                    JdFeedAd.this.notifyRenderFail(new AdError(-1, "jd,On Render Fail"), this.feedView);
                }

            }

            @Override
            public void onAdLoadSuccess() {
                LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd onAdLoadSuccess");
                this.clicked = false;
                this.exposed = false;
            }

            @Override
            public void onAdClicked() {
                LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd onADClicked");
                if(JdFeedAd.this.getState() == 5) {
                    LogTool.debug("JdNativeTemplateAd", "destroy state");
                } else {
                    // !clicked is true only for the first click since the load. The token is
                    // whatever the last exposure stored.
                    StatReporter.getInstance().reportClick(posId, "jd", sessionId, "1", "", !this.clicked, JdFeedAd.this.token);
                    this.clicked = true;
                    JdFeedAd.this.notifyClick(this.feedView);
                }

            }

            @Override
            public void onAdDismissed() {
                LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd onADClosed");
                if(JdFeedAd.this.getState() == 5) {
                    LogTool.debug("JdNativeTemplateAd", "destroy state");
                } else {
                    StatReporter.getInstance().reportClose(posId, "jd", sessionId, JdFeedAd.this.token);
                    JdFeedAd.this.notifyClose(this.feedView);
                }

            }

            @Override
            public void onAdExposure() {
                LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd onADExposure");
                if(JdFeedAd.this.getState() == 5) {
                    LogTool.debug("JdNativeTemplateAd", "destroy state");
                } else {
                    // The token is refreshed on every exposure, so click and close reports that
                    // follow carry the extra from the latest exposure.
                    JdFeedAd.this.token = ServiceConfig.getInstance().getReportExtra();
                    StatReporter.getInstance().reportExpose(posId, "jd", sessionId, !this.exposed, JdFeedAd.this.token);
                    this.exposed = true;
                    JdFeedAd.this.notifyExpose(this.feedView);
                }

            }

            @Override
            public void onAdRenderSuccess(View view) {
                if(JdFeedAd.this.getState() == 5) {
                    LogTool.debug("JdNativeTemplateAd", "destroy state");
                } else if(view == null) {
                    LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd but not view");
                    StatReporter.getInstance().reportFail(JdFeedAd.this.posId, "jd", sessionId != null ? sessionId : "", -40001, SystemClock.elapsedRealtime() - JdFeedAd.this.loadStartTime);
                    JdFeedAd.this.notifyFail(JdErrorCodes.toAdCode(-40001), "jd,code:-40001 ,msg: render fail");
                } else {
                    LogTool.debug("JdNativeTemplateAd", "JDNativeTemplateAd onAdRenderSuccess");
                    // The reported price is read from the feed ad by JdPriceHelper.
                    StatReporter.getInstance().reportLoadSuccess(posId, "jd", sessionId != null ? sessionId : "", SystemClock.elapsedRealtime() - JdFeedAd.this.loadStartTime, JdPriceHelper.getPrice(JdFeedAd.this.feedAd));
                    ArrayList list = new ArrayList();
                    // JdFeedView is an inner class, so it is created through the outer instance.
                    // The list passed on always holds exactly this one view.
                    this.feedView = JdFeedAd.this.new JdFeedView(JdFeedAd.this.feedAd, view);
                    list.add(this.feedView);
                    JdFeedAd.this.notifyLoadSuccess(list);
                }

            }
        });
        // Starts the SDK request; results come back through the listener above.
        this.feedAd.loadAd();
    }

    @Override
    public void destroy() {
        // Guarded on state 5, so calls made once that state is set do nothing. The SDK object is
        // released on a dispatched task, and only if a load has created it.
        if(this.getState() != 5) {
            super.destroy();
            TaskDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    if(JdFeedAd.this.feedAd != null) {
                        JdFeedAd.this.feedAd.destroy();
                    }

                }
            });
        }

    }

    /**
     * Builds wrap-or-fixed layout params with a single RelativeLayout rule added.
     */
    private static RelativeLayout.LayoutParams createCenteredLayoutParams(int width, int height, int rule) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(rule);
        return params;
    }

    public class JdFeedView implements NativeTemplateAdView {
        /**
         * Same JadFeed as the outer class, so destroying this view destroys the SDK ad as well.
         */
        private JadFeed feedAd;
        private View view;
        private Object data;
        private int price;
        private ViewGroup container;
        private volatile boolean exposed = false;

        public JdFeedView(JadFeed feedAd, View view) {
            this.feedAd = feedAd;
            // The price stays 0 when the SDK returns no extra data.
            if(this.feedAd.getJadExtra() != null) {
                this.price = this.feedAd.getJadExtra().getPrice();
            }

            this.view = view;
            // Kept hidden until the view is shown.
            this.view.setVisibility(4);
            this.container = new RelativeLayout(view.getContext().getApplicationContext());
            // Wraps the ad view in a RelativeLayout at WRAP_CONTENT size (-2) with rule 13,
            // CENTER_IN_PARENT. getView returns this container, not the SDK view.
            this.container.addView(view, createCenteredLayoutParams(-2, -2, 13));
        }

        @Override
        public View getView() {
            return this.container == null ? null : this.container;
        }

        @Override
        public void setTag(Object tag) {
            this.data = tag;
        }

        @Override
        public void notifyBidWin(int price) {
        }

        @Override
        public void setBidPrice(int price) {
        }

        @Override
        public void notifyBidLoss(int code, String msg, int price) {
        }

        @Override
        public Object getTag() {
            return this.data;
        }

        @Override
        public int getPrice() {
            return this.price;
        }

        @Override
        public int getEcpm() {
            // ECPM and price are the same SDK value.
            return this.price;
        }

        @Override
        public void render() {
            // notifyRender fires only on the first render call, while every call sets the view
            // back to VISIBLE (0).
            if(!this.exposed) {
                this.exposed = true;
                JdFeedAd.this.notifyRender(this);
            }

            this.view.setVisibility(0);
        }

        @Override
        public void destroy() {
            // Destroys the SDK ad shared with the outer class, then detaches the ad view from the
            // container.
            this.feedAd.destroy();
            if(this.container != null) {
                this.container.removeAllViews();
            }

        }
    }

    /**
     * Computes the width and height sent to the SDK. A spec is used only when its width is
     * positive and no wider than the screen in dp; otherwise the screen width in dp is used. For
     * example, a 360 dp screen with no spec gives 360 x 202, since 360 / 1.7777778 = 202.5
     * truncates to 202.
     */
    public static class AdSize {
        public final int width;
        public final int height;

        public AdSize(Context context, AdSizeSpec sizeSpec) {
            int maxWidth = ScreenUtils.px2dip(context, ScreenUtils.getScreenWidth(context));
            if(sizeSpec != null && sizeSpec.width > 0 && sizeSpec.width <= maxWidth) {
                this.width = sizeSpec.width;
                this.height = this.calcHeight(this.width, sizeSpec.height);
            } else {
                // Falls back to the screen width in dp with a 16:9 height.
                this.width = maxWidth;
                this.height = (int)((float)this.width / 1.7777778F);
            }

            LogTool.debug("JdNativeTemplateAd", "w = " + this.width + ", h = " + this.height + "," + sizeSpec);
        }

        // Narrow ratios and the wide bands get a height derived from the width; other ratios keep the requested height.
        private int calcHeight(int adWidth, int adHeight) {
            // Examples: 300x250 has a ratio of 1.2, so 300 / 1.25 + 0.5 = 240.5 becomes 240.
            // 320x50 has a ratio of 6.4, so 320 / 3.15 - 0.5 ≈ 101.1 becomes 101. 360x160 has a
            // ratio of 2.25, so 360 / 1.75 - 0.5 ≈ 205.2 becomes 205. 300x200 has a ratio of 1.5
            // and keeps 200.
            float ratio = (float)adWidth / (float)adHeight;
            float result;
            if(ratio <= 1.25F) {
                result = (float)adWidth / 1.25F + 0.5F;
                adHeight = (int)result;
                return adHeight;
            } else {
                // A height of 0 gives an infinite float ratio and lands here, so its height is
                // derived from the width. A negative height gives a negative ratio and takes the
                // first branch.
                if(ratio >= 3.15F) {
                    result = (float)adWidth / 3.15F - 0.5F;
                    adHeight = (int)result;
                } else if(ratio > 1.75F && ratio < 2.85F) {
                    result = (float)adWidth / 1.75F - 0.5F;
                    adHeight = (int)result;
                }

                return adHeight;
            }
        }
    }
}
