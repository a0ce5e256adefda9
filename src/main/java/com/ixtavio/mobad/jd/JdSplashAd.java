/*
 * Shows a splash ad built from a native feed ad. The SDK supplies material data, this class
 * downloads its image and an optional logo, and a local splash template renders them. doLoad
 * stores the session and start time and requests the ad on a TaskDispatcher task. nativeAdDidLoad
 * checks the first material, then loadNativeImages fetches the files through ImageLoader. A posted
 * task then reports success and calls renderAd, which needs an activity set through setActivity.
 * renderAd registers the container with the SDK, and the listeners turn clicks, visibility and
 * template events into stat reports and notify calls that end in closeAd.
 */
package com.ixtavio.mobad.jd;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.jd.ad.sdk.JadNative;
import com.jd.ad.sdk.core.an.JadMaterialData;
import com.jd.ad.sdk.core.an.JadNativeAd;
import com.jd.ad.sdk.core.an.JadNativeAdCallback;
import com.jd.ad.sdk.core.an.JadNativeAdInteractionListener;
import com.jd.ad.sdk.model.JadNativeSlot;
import com.jd.ad.sdk.model.error.JadError;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.mobad.ad.splash.SplashAd;
import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.ad.splash.SplashAdParams;
import com.ixtavio.mobad.base.BaseSplashAd;
import com.ixtavio.mobad.core.RenderContext;
import com.ixtavio.mobad.core.image.ImageLoader;
import com.ixtavio.mobad.service.TaskDispatcher;
import com.ixtavio.mobad.service.config.ServiceConfig;
import com.ixtavio.mobad.service.stat.StatReporter;
import com.ixtavio.mobad.template.ResourceProvider;
import com.ixtavio.mobad.template.Template;
import com.ixtavio.mobad.template.data.TemplateData;
import com.ixtavio.mobad.template.impl.DefaultResourceProvider;
import com.ixtavio.mobad.template.impl.SplashTemplate;
import com.ixtavio.mobad.template.impl.TemplateStyle;

import java.io.File;
import java.util.ArrayList;

public class JdSplashAd extends BaseSplashAd implements SplashAd {
    /**
     * White frame (-1 is 0xFFFFFFFF) returned by getAdView; it is emptied at each load and
     * refilled by renderAd.
     */
    private FrameLayout container;
    private ImageLoader imageLoader;
    /**
     * Local paths resolved from ImageLoader after the download; imagePath must name an existing
     * file or the load fails with -40003.
     */
    public String imagePath;
    public String iconPath;
    /**
     * The loaded ad and its first material entry, set in loadNativeImages and read again by the
     * posted render task and getEcpm.
     */
    public JadNativeAd nativeAd;
    public JadMaterialData materialData;
    private JadNativeSlot slot;
    /**
     * Must be set through setActivity before the images finish loading, or renderAd fails with
     * -40000; destroy clears it.
     */
    private Activity activity;
    private RenderContainer renderer;
    /**
     * Per-load flags reset in nativeAdDidLoad, so the first exposure and first click after a load
     * report a first-time flag of true.
     */
    private boolean exposed = false;
    private boolean clicked = false;
    private Context context;
    private String logoUrl;
    private String posId;
    private String sessionId;
    private RenderContext eventListener;
    /**
     * Report extra stored on each visibility event and sent with click and close reports.
     */
    private String extra;
    private long loadStartTime;
    /**
     * Load timeout in milliseconds: params.fetchTimeout truncated to int, or 5000 when params is
     * null.
     */
    private int timeout;

    public JdSplashAd(Context context, String posId, String placementId, SplashAdParams params, String logoUrl, SplashAdListener listener, ImageLoader imageLoader, RenderContext eventListener) {
        super(listener);
        this.context = context.getApplicationContext();
        this.eventListener = eventListener;
        this.posId = posId;
        this.logoUrl = logoUrl;
        this.container = new FrameLayout(this.context);
        this.container.setBackgroundColor(-1);
        this.imageLoader = imageLoader;
        this.timeout = params == null ? 5000 : (int)params.fetchTimeout;
        // The slot asks the SDK for a 320 x 180 image.
        this.slot = (new com.jd.ad.sdk.model.JadNativeSlot.Builder()).setPlacementId(placementId).setImageSize(320.0F, 180.0F).build();
    }

    @Override
    public View getAdView() {
        return this.container;
    }

    @Override
    public void show(Activity activity) {
    }

    private void loadNativeImages(JadNativeAd ad) {
        this.nativeAd = ad;
        // Only the first material and its first image are used; isDataEmpty has already checked
        // that they exist and that the URL is non-empty.
        this.materialData = (JadMaterialData)ad.getDataList().get(0);
        String imageUrl = (String)this.materialData.getAdImages().get(0);
        if(!TextUtils.isEmpty(imageUrl)) {
            LogTool.debug("JdLandSplashAd", "load native image " + imageUrl);
            ArrayList requests = new ArrayList();
            final ImageLoader.Request imageRequest = new ImageLoader.Request(imageUrl, "");
            requests.add(imageRequest);
            // The logo request is built even when logoUrl is empty, so onComplete can look up
            // iconPath from it; it is queued only when the URL is non-empty.
            final ImageLoader.Request logoRequest = new ImageLoader.Request(this.logoUrl, "");
            if(!TextUtils.isEmpty(this.logoUrl)) {
                requests.add(logoRequest);
            }

            this.imageLoader.load(requests, new ImageLoader.Callback() {
                @Override
                public void onComplete() {
                    // The download can finish after destroy, so state 5 is checked before any
                    // field is written.
                    if(JdSplashAd.this.getState() != 5) {
                        JdSplashAd.this.imagePath = JdSplashAd.this.imageLoader.getLocalPath(imageRequest);
                        JdSplashAd.this.iconPath = JdSplashAd.this.imageLoader.getLocalPath(logoRequest);
                        // An empty path and a path with no file behind it both fail with -40003.
                        if(TextUtils.isEmpty(JdSplashAd.this.imagePath)) {
                            StatReporter.getInstance().reportFail(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, -40003, SystemClock.elapsedRealtime() - JdSplashAd.this.loadStartTime);
                            JdSplashAd.this.notifyFail(JdErrorCodes.toAdCode(-40003), "jd,code:-40003 ,msg:render failed");
                        } else if(!(new File(JdSplashAd.this.imagePath)).exists()) {
                            StatReporter.getInstance().reportFail(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, -40003, SystemClock.elapsedRealtime() - JdSplashAd.this.loadStartTime);
                            JdSplashAd.this.notifyFail(JdErrorCodes.toAdCode(-40003), "jd,code:-40003 ,msg:render failed");
                        } else {
                            // Success reporting and rendering run in a task posted through
                            // TaskDispatcher.post. The state is checked again there because
                            // destroy may run before the task does.
                            TaskDispatcher.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(JdSplashAd.this.getState() != 5) {
                                        StatReporter.getInstance().reportLoadSuccess(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, SystemClock.elapsedRealtime() - JdSplashAd.this.loadStartTime, JdPriceHelper.getPrice(JdSplashAd.this.nativeAd));
                                        JdSplashAd.this.notifyLoadSuccess();
                                        // canRender returns true in this class, so a successful
                                        // load is followed by renderAd.
                                        if(JdSplashAd.this.canRender()) {
                                            JdSplashAd.this.renderAd(JdSplashAd.this.activity, JdSplashAd.this.nativeAd, JdSplashAd.this.materialData, JdSplashAd.this.imagePath, JdSplashAd.this.iconPath);
                                        }
                                    }

                                }
                            });
                        }
                    }

                }

                @Override
                public void onFail(String url) {
                }

                @Override
                public void onFail(String url, int code) {
                }
            });
        }

    }

    public void renderAd(Activity activity, JadNativeAd ad, JadMaterialData data, String imagePath, String iconPath) {
        // Activity, ad and material must all be non-null; otherwise the method reports -40000
        // instead of rendering.
        if(activity != null && ad != null && data != null) {
            TemplateData templateData = MaterialParams.buildMaterialParams(data, imagePath, iconPath, new DefaultResourceProvider(this.context));
            this.renderer = new RenderContainer(this.context, this.eventListener);
            // Template render failures come back through renderListener.onRenderFail and are
            // reported as -40002.
            this.renderer.render(templateData, this.renderListener);
            // Old content is removed, so the container holds only the new template view.
            this.container.removeAllViews();
            this.container.addView(this.renderer.getView());
            ArrayList clickViews = new ArrayList();
            clickViews.add(this.renderer.getCloseView());
            ArrayList creativeViews = new ArrayList();
            // Registers the whole container, with clickViews holding the template's close view and
            // an empty creativeViews list. The SDK's click and visibility events then arrive on
            // interactionListener.
            ad.registerNativeView(activity, this.container, clickViews, creativeViews, this.interactionListener);
        } else {
            StatReporter.getInstance().reportFail(this.posId, "jd", this.sessionId, -40000, SystemClock.elapsedRealtime() - this.loadStartTime);
            this.notifyFail(JdErrorCodes.toAdCode(-40000), "jd,code:-40000 ,msg:render failed");
        }
    }

    @Override
    public void loadAd(String sessionId) {
        // Delegates to the base class with the timeout fixed in the constructor.
        super.loadAd(sessionId, this.timeout);
    }

    @Override
    public void destroy() {
        // Only runs when not yet in state 5. The activity reference is dropped at once, and the
        // SDK ad and template are released on a dispatched task, each only if it was created.
        if(this.getState() != 5) {
            super.destroy();
            this.activity = null;
            TaskDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    if(JdSplashAd.this.nativeAd != null) {
                        JdSplashAd.this.nativeAd.destroy();
                    }

                    if(JdSplashAd.this.renderer != null) {
                        JdSplashAd.this.renderer.destroy();
                    }

                }
            });
        }

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean doLoad(String sessionId) {
        this.sessionId = sessionId;
        this.loadStartTime = SystemClock.elapsedRealtime();
        TaskDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Clears views left from an earlier load before a new ad is requested.
                JdSplashAd.this.container.removeAllViews();
                JadNative.getInstance().loadFeedAd(JdSplashAd.this.context, JdSplashAd.this.slot, JdSplashAd.this.nativeAdCallback);
            }
        });
        return true;
    }

    @Override
    public int getType() {
        return 0;
    }

    public boolean canRender() {
        return true;
    }

    @Override
    public int getEcpm() {
        // 0 until an ad has loaded; after that JdPriceHelper reads the price from the ad's extra
        // data.
        return this.nativeAd == null?0: JdPriceHelper.getPrice(this.nativeAd.getJadExtra());
    }

    public JadNativeAdCallback nativeAdCallback = new JadNativeAdCallback() {
        @Override
        public void nativeAdDidFail(JadNativeAd ad, JadError error) {
            LogTool.debug("JdLandSplashAd", "JDLandSplashAd onError msg=", error);
            if(JdSplashAd.this.getState() == 5) {
                LogTool.debug("JdLandSplashAd", "destroy state");
            } else {
                // A null error is reported with -40000 and an empty message.
                StatReporter.getInstance().reportFail(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, error != null?error.getCode().intValue():-40000, SystemClock.elapsedRealtime() - JdSplashAd.this.loadStartTime);
                JdSplashAd.this.notifyFail(JdErrorCodes.toAdCode(error != null?error.getCode().intValue():-40000), error != null?error.getMessage():"");
            }

        }

        @Override
        public void nativeAdDidLoad(JadNativeAd ad) {
            LogTool.debug("JdLandSplashAd", "JDLandSplashAd onFeedAdLoad");
            if(JdSplashAd.this.getState() == 5) {
                LogTool.debug("JdLandSplashAd", "destroy state");
            } else if(this.isDataEmpty(ad)) {
                StatReporter.getInstance().reportFail(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, -40000, SystemClock.elapsedRealtime() - JdSplashAd.this.loadStartTime);
                JdSplashAd.this.notifyFail(JdErrorCodes.toAdCode(-40000), "jd,code:-40000 ,msg:data is null");
            } else {
                JdSplashAd.this.exposed = false;
                JdSplashAd.this.clicked = false;
                JdSplashAd.this.loadNativeImages(ad);
            }

        }

        private boolean isDataEmpty(JadNativeAd ad) {
            // Returns false only when the ad has a non-empty data list whose first entry has a
            // non-empty image list with a non-empty first URL. Any missing piece, including a null
            // ad, counts as empty.
            return ad != null && ad.getDataList() != null && ad.getDataList().size() > 0 && ad.getDataList().get(0) != null && ((JadMaterialData)ad.getDataList().get(0)).getAdImages() != null && ((JadMaterialData)ad.getDataList().get(0)).getAdImages().size() > 0 && !TextUtils.isEmpty((CharSequence)((JadMaterialData)ad.getDataList().get(0)).getAdImages().get(0))?false:true;
        }
    };
    private JadNativeAdInteractionListener interactionListener = new JadNativeAdInteractionListener() {
        @Override
        public void nativeAdDidClick(JadNativeAd ad, View view) {
            LogTool.debug("JdLandSplashAd", "JDLandSplashAd onAdCreativeClick");
            // !clicked makes only the first click after a load report as first-time; extra comes
            // from the last visibility event.
            StatReporter.getInstance().reportClick(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, "1", "", !JdSplashAd.this.clicked, JdSplashAd.this.extra);
            JdSplashAd.this.clicked = true;
            JdSplashAd.this.notifyClick();
            // Closes the splash shortly after the click.
            TaskDispatcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // closeAd checks state 5 itself, so a destroy during the 500 ms delay
                    // suppresses the close report and dismissal.
                    JdSplashAd.this.closeAd();
                }
            }, 500L);
        }

        @Override
        public void nativeAdBecomeVisible(JadNativeAd ad) {
            LogTool.debug("JdLandSplashAd", "JDLandSplashAd onAdShow");
            // extra is refreshed on every visibility event before the expose report uses it.
            JdSplashAd.this.extra = ServiceConfig.getInstance().getReportExtra();
            StatReporter.getInstance().reportExpose(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, !JdSplashAd.this.exposed, JdSplashAd.this.extra);
            JdSplashAd.this.exposed = true;
            JdSplashAd.this.notifyShow("");
        }

        @Override
        public void nativeAdDidClose(JadNativeAd ad, View view) {
            // SDK close events are only logged; dismissal comes through closeAd from the click
            // delay or the template callbacks.
            LogTool.debug("JdLandSplashAd", "JDLandSplashAd nativeAdDidClose");
        }
    };
    /**
     * Only render failure, error, completion and close act; the other template events are ignored.
     */
    private Template.Listener renderListener = new Template.Listener() {
        @Override
        public void onTitleClick(View view, int[] position) {
        }

        @Override
        public void onDescClick(View view, int[] position) {
        }

        @Override
        public void onImageClick(View view, int[] position) {
        }

        @Override
        public void onButtonClick(View view, int[] position) {
        }

        @Override
        public void onLogoClick(View view, int[] position) {
        }

        @Override
        public void onRenderSuccess() {
        }

        @Override
        public void onStateChange(int state) {
        }

        @Override
        public void onRenderFail(int code) {
            if(JdSplashAd.this.getState() == 5) {
                LogTool.debug("JdLandSplashAd", "destroy state");
            } else {
                StatReporter.getInstance().reportFail(JdSplashAd.this.posId, "jd", JdSplashAd.this.sessionId, -40002, SystemClock.elapsedRealtime() - JdSplashAd.this.loadStartTime);
                JdSplashAd.this.notifyFail(JdErrorCodes.toAdCode(-40002), "jd,code:-40002 ,msg:render failed");
            }

        }

        @Override
        public void onVideoClick(View view, int[] position) {
        }

        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onFeedbackClick(View view, int[] position) {
        }

        @Override
        public void onIconClick(View view, int[] position) {
        }

        @Override
        public void onClick(View view, int[] position) {
        }

        @Override
        public void onPrivacyClick(View view, int[] position) {
        }

        @Override
        public void onSwitchClick(View view, int[] position, boolean checked) {
        }

        @Override
        public void onShow() {
        }

        @Override
        public void onError(int code, String msg) {
            LogTool.debug("JdLandSplashAd", "JDSplashAd onError");
            // Template errors end the splash the same way the close button does.
            JdSplashAd.this.closeAd();
        }

        @Override
        public void onResume(long current, long total) {
        }

        @Override
        public void onPause(long current, long total) {
        }

        @Override
        public void onComplete(long current, long total) {
            LogTool.debug("JdLandSplashAd", "JDSplashAd onComplete");
            // Completion of the template's timed display also dismisses the splash.
            JdSplashAd.this.closeAd();
        }

        @Override
        public void onClose(View view, int[] position) {
            LogTool.debug("JdLandSplashAd", "JDSplashAd onADClosed");
            JdSplashAd.this.closeAd();
        }
    };

    /**
     * Reports the close with the stored extra and notifies the listener unless in state 5; a
     * click's delayed close and a template callback can both reach it.
     */
    private void closeAd() {
        if(this.getState() == 5) {
            LogTool.debug("JdLandSplashAd", "destroy state");
        } else {
            StatReporter.getInstance().reportClose(this.posId, "jd", this.sessionId, this.extra);
            this.notifyDismiss();
        }

    }

    public static class MaterialParams {
        public static final TemplateData buildMaterialParams(JadMaterialData data, String imagePath, String iconPath, ResourceProvider resourceProvider) {
            TemplateData templateData = new TemplateData();
            // Fills the template with the material's title and description, the downloaded image
            // and icon paths, a fixed label and button text, interaction type 0 and 5000 ms for
            // both duration arguments.
            templateData.setDesc(data.getAdDescription()).setTitle(data.getAdTitle()).setIcon(iconPath, "").setShowLabel(true).setLabel("广告").setButtonText("点击打开").setInteractionType(0).setDuration(5000L, 5000L).setResourceProvider(resourceProvider).setImage(imagePath, "");
            return templateData;
        }
    }

    /**
     * Wraps a SplashTemplate created with 0 and TemplateStyle.NONE; render sets the listener
     * before rendering, so failures during rendering reach it.
     */
    public static class RenderContainer {
        private SplashTemplate renderer;

        public RenderContainer(Context context, RenderContext renderContext) {
            this.renderer = SplashTemplate.create(context, 0, TemplateStyle.NONE, renderContext);
        }

        public View getView() {
            return this.renderer.getView();
        }

        public void render(TemplateData data, Template.Listener listener) {
            this.renderer.setListener(listener);
            this.renderer.render(data);
        }

        public View getCloseView() {
            // The template's click view, which renderAd registers with the SDK in the click-view
            // list.
            return this.renderer.getClickView();
        }

        public void destroy() {
            this.renderer.destroy();
        }
    }
}
