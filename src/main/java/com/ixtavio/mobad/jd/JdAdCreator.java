/*
 * Produces JD ad objects for the ad framework once the JD SDK has been started. init must run
 * first. It starts the SDK at most once, stores the templates string as appKey and sets the flag
 * that checkCanCreate reads. Until then, or when given a null context, every ad-building create
 * method returns null. Banner, interstitial, feed-template and splash requests are built, while
 * interstitial-video, native, reward-video and native-advance requests always return null. Splash
 * requests choose between a custom and a default splash from their params, and custom ones also
 * get the stored appKey, engine service and event listener.
 */
package com.ixtavio.mobad.jd;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.jd.ad.sdk.JadLocation;
import com.jd.ad.sdk.JadYunSdk;
import com.jd.ad.sdk.JadYunSdkConfig;
import com.jd.ad.sdk.widget.JadCustomController;
import com.ixtavio.mobad.ad.AdCreator;
import com.ixtavio.mobad.ad.banner.BannerAd;
import com.ixtavio.mobad.ad.banner.BannerAdListener;
import com.ixtavio.mobad.ad.interstitial.InterstitialAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialAdListener;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAdListener;
import com.ixtavio.mobad.ad.nativead.NativeAd;
import com.ixtavio.mobad.ad.nativead.NativeAdListener;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAd;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAdListener;
import com.ixtavio.mobad.ad.nativead.NativeTempletAd;
import com.ixtavio.mobad.ad.nativead.NativeTempletAdListener;
import com.ixtavio.mobad.ad.nativead.TemplateViewSize;
import com.ixtavio.mobad.ad.privacy.PrivacyInfo;
import com.ixtavio.mobad.ad.reward.RewardVideoAd;
import com.ixtavio.mobad.ad.reward.RewardVideoAdListener;
import com.ixtavio.mobad.ad.splash.HotSplashAd;
import com.ixtavio.mobad.ad.splash.SplashAd;
import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.ad.splash.SplashAdParams;
import com.ixtavio.mobad.core.AdEventListener;
import com.ixtavio.mobad.core.engine.EngineService;

import java.util.concurrent.atomic.AtomicBoolean;

public class JdAdCreator implements AdCreator {

    private final int loadTimeout = 10 * 60 * 1000;
    private final int expireTimeout = 10 * 60 * 1000;
    /**
     * 10 * 60 * 1000 = 600000; this is the timeout handed to each JdInterstitialAd.
     */
    private final int fetchTimeout = 10 * 60 * 1000;

    /**
     * Set only by the first init whose context passes the Application check; checkCanCreate reads
     * it before any ad is built.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private EngineService sdkConfig;
    private AdEventListener eventListener;
    /**
     * Holds the templates argument from the first successful init, is null until then, and is
     * passed unchanged to custom splash ads.
     */
    private String appKey;

    public JdAdCreator(EngineService sdkConfig, AdEventListener eventListener) {
        this.sdkConfig = sdkConfig;
        this.eventListener = eventListener;
    }

    @Override
    public BannerAd createBannerAd(Activity context, String posId, String templateId, boolean preferHighQuality, BannerAdListener listener) {
        com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "createBannerAd:" + templateId);
        if(!checkCanCreate(context)) {
            return null;
        }
        return new JdBannerAd(context, posId, templateId, listener);
    }

    @Override
    public HotSplashAd createHotSplashAd(Context context, String posId, String templateId, SplashAdParams spec, SplashAdListener listener) {
        com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "createHotSplashAd:" + templateId);
        if(!checkCanCreate(context)) {
            return null;
        }
        // Null params, or params asking for the default splash, both fall through to
        // JdDefaultSplashAd; only non-null params with useDefaultSplash false get the custom hot
        // splash.
        if(spec != null && !spec.useDefaultSplash) {
            return new JdHotSplashAd(context, posId, templateId, spec, appKey, listener, sdkConfig, eventListener);
        } else {
            return new JdDefaultSplashAd(context, posId, templateId, spec, listener);
        }
    }

    @Override
    public SplashAd createSplashAd(Activity context, String posId, String templateId, SplashAdParams spec, SplashAdListener listener) {
        com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "createSplashAd:" + templateId);
        if(!checkCanCreate(context)) {
            return null;
        }
        if(spec != null && !spec.useDefaultSplash) {
            JdSplashAd jdSplashAd = new JdSplashAd(context, posId, templateId, spec, appKey, listener, sdkConfig, eventListener);
            // The activity is handed to the cold splash here, while the hot splash receives its
            // activity later through showAd.
            jdSplashAd.setActivity(context);
            return jdSplashAd;
        } else {
            return new JdDefaultSplashAd(context, posId, templateId, spec, listener);
        }
    }

    @Override
    public InterstitialVideoAd createInterstitialVideoAd(Activity context, String posId, String templateId, boolean preferHighQuality, InterstitialVideoAdListener listener) {
        return null;
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity context, String posId, String templateId, InterstitialAdListener listener) {
        com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "createInterstitialAd:" + templateId);
        if(!checkCanCreate(context)) {
            return null;
        }
        // The ad is built with fetchTimeout, 600000, as its timeout.
        return new JdInterstitialAd(context, posId, templateId, fetchTimeout, listener);
    }

    @Override
    public NativeTempletAd createNativeTempletAd(Context context, TemplateViewSize tempViewSize, String posId, String templateId, NativeTempletAdListener listener) {
        com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "createNativeTempletAd:" + templateId);
        if(!checkCanCreate(context)) {
            return null;
        }
        return new JdFeedAd(context, tempViewSize, posId, templateId, listener);
    }

    @Override
    public NativeAd createNativeAd(Context context, String posId, String templateId, NativeAdListener listener) {
        return null;
    }

    @Override
    public RewardVideoAd createRewardVideoAd(Context context, String posId, String templateId, boolean preferHighQuality, RewardVideoAdListener listener) {
        return null;
    }

    @Override
    public NativeAdvanceAd createNativeAdvanceAd(Context context, String posId, String templateId, int adWidth, int adHeight, NativeAdvanceAdListener spec, PrivacyInfo privacy) {
        return null;
    }

    @Override
    public AdCreator.SupportResult checkSupport(Context context) {
        // Reports support unconditionally with an empty message, whatever the context.
        return new AdCreator.SupportResult(true, "");
    }

    @Override
    public void init(Context context, String appId, String appName, String templates, boolean debug) {
        // A null context, or one whose application context is not an Application, is rejected
        // before the flag is touched, so a later call with a proper context can still initialize.
        if(context == null || !(context.getApplicationContext() instanceof Application)) {
            com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "init but context not instance of Application");
            return;
        }

        // compareAndSet lets only the first qualifying call start the SDK; later calls are ignored
        // even if they pass a different appId, templates string or debug flag.
        if (initialized.compareAndSet(false, true)) {
            appKey = templates;

            JadYunSdkConfig config = new JadYunSdkConfig.Builder()
                    .setAppId(appId)
                    .setEnableLog(debug)
                    .setCustomController(createCustomController())
                    .build();
            // The SDK is started with the application context, not the caller's context.
            JadYunSdk.init((Application) context.getApplicationContext(), config);
        }
    }
    
    @Override
    public void destroy() {

    }

    /**
     * Controller handed to the SDK config: it turns off the SDK's own location use, supplies a
     * location from LocationTool and supplies the OAID from DeviceInfoManager.
     */
    private JadCustomController createCustomController() {
        return new JadCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;  // 不使用精准定位
            }

            @Override
            public JadLocation getJadLocation() {
                double[] doubles = com.ixtavio.cmn.an.location.LocationTool.getInstance().getLocation();
                // A reading of exactly (0, 0) is treated as no location, so the SDK gets null
                // rather than that point.
                if (doubles[0] == 0 && doubles[1] == 0){
                    return null;
                }
                return new JadLocation(doubles[0], doubles[1],-1);
            }

            @Override
            public String getOaid() {
                return com.ixtavio.mobad.service.device.DeviceInfoManager.getInstance().getOaid();
            }
        };
    }

    /**
     * Gate shared by every create method that builds an ad: it requires a successful init and a
     * non-null context, and each failure is only logged before returning false.
     */
    private boolean checkCanCreate(Context context) {
        if (!initialized.get()) {
            com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "checkCanCreate but not init");
            return false;
        }
        if (context == null) {
            com.ixtavio.cmn.an.log.LogTool.debug("JDAdCreator", "checkCanCreate but context is null");
            return false;
        }
        return true;
    }
}
