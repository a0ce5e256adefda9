/*
 * Builds and shows a splash ad in one of two modes, and reports its lifecycle to a listener. In
 * template mode, createAdView builds an animation view from the splash template, fillTemplate
 * fills in the countdown, shake and image placeholders, and the animation starts once the view is
 * attached. In image mode, the inflated layout gets a skip countdown, a configurable click area
 * and an image, which may come from the drawable cached by preloadImage. In both modes, clicks,
 * exposure checks, errors and close go through the report methods to the listener. The show
 * callback fires only after both onAdShown and the attach step have happened, which tryShow
 * coordinates through the shown and attached flags.
 */
package com.jd.ad.sdk.core.express.splash;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.heytap.msp.mobad.api.R;
import com.jd.ad.sdk.animation.AdKeys;
import com.jd.ad.sdk.animation.ClickListenerBase;
import com.jd.ad.sdk.animation.ExpressAnimationView;
import com.jd.ad.sdk.base.BaseAd;
import com.jd.ad.sdk.cache.DiskCacheStrategy;
import com.jd.ad.sdk.config.SdkConfigHolder;
import com.jd.ad.sdk.data.AdConfig;
import com.jd.ad.sdk.data.AdImageInfo;
import com.jd.ad.sdk.data.AdMaterial;
import com.jd.ad.sdk.data.AdResult;
import com.jd.ad.sdk.event.AdEvent;
import com.jd.ad.sdk.exposure.ViewabilityTracker;
import com.jd.ad.sdk.image.ImageLoader;
import com.jd.ad.sdk.model.AdBidInfo;
import com.jd.ad.sdk.model.AdParams;
import com.jd.ad.sdk.report.ErrorReporter;
import com.jd.ad.sdk.target.ImageTarget;
import com.jd.ad.sdk.thread.ThreadHelper;
import com.jd.ad.sdk.transition.Transition;
import com.jd.ad.sdk.util.DensityUtils;
import com.jd.ad.sdk.util.Logger;
import com.jd.ad.sdk.util.MainThreadExecutor;
import com.jd.ad.sdk.util.NetworkUtils;
import com.jd.ad.sdk.util.ResourceCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Express splash ad implementation with animation template support.
 */
public class ExpressSplashAd extends BaseAd implements SplashAdCallback, ExpressAnimationView.ExpressAnimationListener {

    /**
     * Ad interaction area type definition.
     */
    public enum AreaType {
        /**
         * No type was configured; setupClickArea handles this the same way as ONLY_TEXT_CLICK.
         */
        DEFAULT,
        ONLY_TEXT,        // Text hint shown, whole view clickable
        ONLY_TEXT_CLICK,  // Only the text area is clickable
        NORMAL,           // No text area, whole view clickable
        SHOW_TEXT_MASK    // Text mask shown, whole view clickable
    }

    /**
     * Receives every show, click, exposure, error and close callback; each report method checks it
     * for null, so a missing listener silences those callbacks.
     */
    public Listener listener;
    public AdParams adParams;
    public View adView;
    /**
     * Filled asynchronously by preloadImage and read by loadAdImage; a non-null value lets the
     * image show without a second network load.
     */
    public Drawable cachedDrawable;
    /**
     * The view that receives click handling, as chosen by setupClickArea: the whole ad view, or
     * only the inflated text area when the area type is ONLY_TEXT_CLICK or DEFAULT.
     */
    public View clickView;
    /**
     * Code of the chosen click area: 1 for ONLY_TEXT, 2 for ONLY_TEXT_CLICK and DEFAULT, 3 for
     * NORMAL, 4 for SHOW_TEXT_MASK, matching the codes read by getAreaType.
     */
    public int areaTypeCode;
    // Countdown limit in seconds, compared with adParams.getElapsedSeconds() to position the template's phase layers.
    public int countDownLimit = 5;

    /**
     * These two flags form a two-part gate: onAdShown sets shown, onAttachReady sets attached, and
     * tryShow reports the show only once both are true, then clears both.
     */
    public boolean shown = false;
    public boolean attached = false;
    /**
     * Shared by trackExposure, which starts tracking, and by reportExposure and reportClick, which
     * stop it.
     */
    public ViewabilityTracker viewabilityTracker = new ViewabilityTracker();

    public ExpressSplashAd(AdResult data, AdParams params) {
        super(data);
        adParams = params;
    }

    @Override
    public void render(final Context context) {
        // The checks run in order: params, then ad result, then ad view. Each failure sends a
        // distinct code to the listener and to ErrorReporter and stops rendering. The params check
        // comes first because the request id used by the later reports is read from adParams.
        if (adParams == null) {
            final String errorMsg = "params is null";
            reportError(20033, errorMsg);
            ErrorReporter.report("", ErrorReporter.TYPE_PARAMS, 20033, errorMsg);
            return;
        }

        final String requestId = adParams.getAdId();
        if (adResult == null) {
            final String errorMsg = "ad result data is null";
            reportError(20024, errorMsg);
            ErrorReporter.report(requestId, ErrorReporter.TYPE_RENDER, 20024, errorMsg);
            return;
        }

        if (adView == null) {
            final String errorMsg = "ad view is null";
            reportError(20023, errorMsg);
            ErrorReporter.report(requestId, ErrorReporter.TYPE_RENDER, 20023, errorMsg);
            return;
        }

        // Update ad view layout params
        final ViewGroup.LayoutParams viewParams = adView.getLayoutParams();
        // Sizes in params are in dp and are converted to pixels; a view without layout params gets
        // new FrameLayout params, otherwise the existing ones are resized in place.
        final int newWidth = DensityUtils.dp2px(context, adParams.getWidth());
        final int newHeight = DensityUtils.dp2px(context, adParams.getHeight());
        if (viewParams == null) {
            final FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(newWidth, newHeight);
            adView.setLayoutParams(newParams);
        } else if (adParams != null) {
            viewParams.height = newHeight;
            viewParams.width = newWidth;
            adView.setLayoutParams(viewParams);
        }

        // Check if using animation template mode or image mode
        if (adParams.getSplashImage() != null && templateView != null) {
            // Template animation mode
            onAttachReady(context);
            return;
        }

        // Image mode: need skip button for countdown
        final JadRectangleSkipView skipView = adView.findViewById(R.id.jad_splash_skip_btn);
        // The countdown length comes from the elapsed seconds in params. Skipping closes the ad
        // through onAdClosed, and tapping the skip view counts as an ad click.
        skipView.setCountdown(adParams.getElapsedSeconds(), new JadRectangleSkipView.SkipListener() {
            @Override
            public void onSkip(View view) {
                onAdClosed();
                skipView.removeCallbacks(null);
            }

            @Override
            public void onClick(View view) {
                reportClick(view);
                skipView.removeCallbacks(null);
            }
        });

        // Start the countdown on attach, set up the click area and load the ad image
        final ImageView adImageView = adView.findViewById(R.id.jad_splash_image);
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The countdown start is sent to a worker through ThreadHelper, and
                // startSkipCountdown then posts the real start back to the main thread, because
                // the skip view must be touched there.
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        startSkipCountdown();
                    }
                });
                // The EXPRESS event and exposure tracking depend on ad data; trackExposure reads
                // the request id from adResult.
                if (adResult != null) {
                    adParams.reportEvent(AdEvent.AdEventTarget.EXPRESS.getEvent());
                    trackExposure();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (skipView != null) {
                    skipView.removeCallbacks(null);
                }
            }
        });

        // The skip view is passed as the container, so taps on the click area act on the skip
        // view's callbacks.
        setupClickArea(context, adView, skipView, adImageView);
        loadAdImage(context, adImageView, adView);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public AdParams getAdParams() {
        return adParams;
    }

    public void preloadImage(Context context) {
        String url = null;
        // Any drawable from an earlier preload is dropped first, so a failed or skipped load never
        // leaves an old image for loadAdImage to show.
        if (cachedDrawable != null) {
            cachedDrawable = null;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        AdMaterial adm = getMaterial(adResult);
        if (adm != null) {
            List<AdImageInfo> infoList = getImageList(adm);
            if (infoList != null && !infoList.isEmpty()) {
                // Only the first image entry is used; if it is missing or has an empty URL,
                // nothing is preloaded and loadAdImage later loads from the network.
                AdImageInfo info = infoList.get(0);
                if (info != null && !TextUtils.isEmpty(info.getUrl())) {
                    url = info.getUrl();

                    // CACHE_SOURCE keeps the original download on disk. A failed load leaves
                    // cachedDrawable null.
                    ImageLoader
                            .with(context.getApplicationContext())
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.CACHE_SOURCE)
                            .into(new ImageTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    cachedDrawable = resource;
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });
                }
            }
        }
    }

    @Override
    public void setAdView(View view) {
        adView = view;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        onAdClosed();
    }

    @Override
    public void onDestroy(Context context) {
        SplashAdCallback.super.onDestroy(context);
    }

    @Override
    public void onAdShown(Context context) {
        adParams.reportEvent(AdEvent.AdEventTarget.DYNAMIC.getEvent());
        shown = true;
        tryShow();
    }

    /**
     * A Throwable thrown for a null view is not an Exception, so it skips the catch block and
     * reaches the caller without a 20034 report; failures while adding the view are reported and
     * then rethrown.
     */
    @Override
    public void showInContainer(Context context, ViewGroup container) throws Throwable {
        try {
            View view = getAdView();
            if (view == null) {
                throw new Throwable("ad view is null");
            }

            // A view can have only one parent, so it is detached from any earlier parent before
            // being added; the container's old children are cleared first.
            container.removeAllViews();
            if (getAdView().getParent() instanceof ViewGroup) {
                ((ViewGroup) getAdView().getParent()).removeView(getAdView());
            }
            container.addView(getAdView());
        } catch (Exception e) {
            ErrorReporter.report(ErrorReporter.TYPE_SHOW, ErrorReporter.TYPE_CONTAINER,
                    20034, e.getMessage());
            throw e;
        }
    }

    @Override
    public String fillTemplate(final Context context, String template, final ExpressAnimationView animationView) throws Exception {
        // The template is parsed once; the layer edits below change jsonObject, and template is
        // rebuilt from it only when the elapsed time exceeds the limit.
        final JSONObject jsonObject = new JSONObject(template);
        final String imageUrl = getImageUrl();

        // Longer than the limit: end the first phase layer and start the second phase layer later
        int elapsedTime = adParams.getElapsedSeconds();
        // "fr" is the frame rate, so seconds times fr gives a frame number. Example: 8 elapsed
        // seconds, a limit of 5 and fr 30 give stv = (8 - 5) * 30 = 90, so the first phase layer
        // ends at frame 90 (op) and the second begins there (ip).
        int animationRate = jsonObject.optInt("fr");

        if (elapsedTime > countDownLimit) {
            JSONArray layers = jsonObject.getJSONArray("layers");
            int size = layers.length();
            for (int i = 0; i < size; i++) {
                JSONObject layer = layers.getJSONObject(i);
                String nm = layer.getString("nm");
                int stv = (elapsedTime - countDownLimit) * animationRate;
                if (nm.equals(AdKeys.LAYER_FIRST_PHASE)) {
                    layer.put("op", stv);
                }
                if (nm.equals(AdKeys.LAYER_SECOND_PHASE)) {
                    layer.put("ip", stv);
                }
            }

            template = jsonObject.toString();
        }

        // Populate dynamic countdown list
        JSONObject jsonCountDownTemplate = jsonObject.optJSONObject("countDownTemplate");
        if (jsonCountDownTemplate != null) {
            String countDownTemplate = jsonCountDownTemplate.toString();
            StringBuilder countDowns = new StringBuilder();

            // countDownLimit controls how many seconds of countdown to show
            int time = countDownLimit;
            if (elapsedTime <= countDownLimit) {
                time = elapsedTime;
            }

            for (int i = time; i > 0; i--) {
                String countDownJson = countDownTemplate.replace("${startTime}",
                        "" + (animationRate * (elapsedTime - i)));
                countDownJson = countDownJson.replace("${endTime}",
                        "" + (animationRate * (elapsedTime - i) + animationRate));
                countDownJson = countDownJson.replaceAll("\\$\\{count\\}", "" + i);

                // Entries are joined with commas and replace the quoted placeholder, quotes
                // included, so the placeholder's position in the template receives a list of bare
                // JSON objects.
                if (i != time) {
                    countDowns.append(",");
                }

                countDowns.append(countDownJson);
            }

            template = template.replace("\"${countDown}\"", countDowns.toString());
        }

        // Populate dynamic shake list
        int endTime = animationRate * elapsedTime;
        JSONObject jsonShakeTemplate = jsonObject.optJSONObject("shakeTemplate");
        if (jsonShakeTemplate != null) {
            JSONArray shakeTemplateArray = jsonShakeTemplate.getJSONArray("shakeTemplate");
            int rateT = jsonShakeTemplate.getInt("rateT");
            // Rounded up, so a final partial round still gets its entries. Example: endTime 150
            // and oneRoundTime 40 give count 4. A oneRoundTime of 0 throws ArithmeticException.
            int oneRoundTime = jsonShakeTemplate.getInt("oneRoundTime");
            int count = (endTime + oneRoundTime - 1) / oneRoundTime;
            int measure = 0;
            JSONArray finalArray = new JSONArray();

            for (int i = 0; i < count; i++) {
                for (int j = 0; j < shakeTemplateArray.length(); j++) {
                    // measure grows with every template entry, including skipped ones, so the
                    // times step evenly by rateT: with rateT 10 and three entries, round one uses
                    // t = 0, 10, 20 and round two t = 30, 40, 50. Entries past endTime are
                    // dropped.
                    int t = rateT * (measure++);
                    if (t > endTime) {
                        continue;
                    }
                    JSONObject json = shakeTemplateArray.getJSONObject(j);
                    json.put("t", t);
                    // The put writes t into the shared template entry, so each result is copied
                    // after the write; without the copy, every element would point at the same
                    // object and carry the last t.
                    JSONObject entry = new JSONObject(json.toString());
                    finalArray.put(entry);
                }
            }

            template = template.replace("\"${shakeTemplate}\"", finalArray.toString());
        }

        // The template is handed to the animation view on another thread with the parsed
        // jsonObject, once the layers and shake entries above are rewritten, so the view sees
        // the final state.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (animationView != null) {
                        animationView.onTemplateReady(context, jsonObject, imageUrl);
                    }
                } catch (Exception e) {
                    // A template that fails to get ready is reported as a failed load of the ad's
                    // resource, and the interrupt flag of the worker thread is set.
                    onImageLoadFailed();
                    Thread.currentThread().interrupt();
                }
            }
        });

        // Replace remaining placeholders
        template = template.replace(AdKeys.IMAGE_PLACEHOLDER, imageUrl);
        template = template.replace("${totalTime}", "" + endTime);
        return template;
    }

    @Override
    public View createAdView(Context context) {
        // The template view is tried first when a splash template is configured; if building it
        // fails, loadSplashView returns null and the plain inflated layout is used instead.
        View adView = null;
        if (adParams != null && adParams.getSplashImage() != null) {
            adView = loadSplashView(context);
            if (adView != null) {
                return adView;
            }
        }

        adView = LayoutInflater.from(context).inflate(R.layout.jad_splash_layout, null);
        return adView;
    }

    @Override
    public void startSkipCountdown() {
        // Works only in image mode, where the layout has the skip button; in template mode the
        // lookup finds nothing and no countdown starts.
        if (adView != null) {
            final JadRectangleSkipView skipView = (JadRectangleSkipView) adView.findViewById(R.id.jad_splash_skip_btn);
            if (skipView != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (skipView != null) {
                            skipView.startCountdown();
                        }
                    }
                });
            }
        }
    }

    public View loadSplashView(Context context) {
        ExpressAnimationView animationView = null;
        try {
            String template = adParams.getSplashImage().getUrl();
            if (!TextUtils.isEmpty(template)) {
                int width = DensityUtils.dp2px(context, adParams.getWidth());
                int height = DensityUtils.dp2px(context, adParams.getHeight());

                // Layer and action keys the animation view should find in the template; the click
                // and action keys are the ones setupAnimation later attaches listeners to.
                List<String> layerKeys = new ArrayList<>(Arrays.asList(
                        AdKeys.LAYER_SECOND_PHASE, AdKeys.LAYER_CLICK, AdKeys.LAYER_MAIN, AdKeys.LAYER_FIRST_PHASE));
                List<String> actionKeys = new ArrayList<>(Arrays.asList(
                        AdKeys.ACTION_DEFAULT, AdKeys.ACTION_SECONDARY, AdKeys.ACTION_SHAKE, AdKeys.ACTION_SLIDE_UP));

                List<String> hiddenKeys = new ArrayList<>();
                // When the elapsed time fits within the limit, the first phase layer is hidden;
                // fillTemplate rewrites the phase boundaries only in the opposite case.
                if (adParams.getElapsedSeconds() <= countDownLimit) {
                    hiddenKeys.add(AdKeys.LAYER_FIRST_PHASE);
                }

                ExpressAnimationView view = new ExpressAnimationView.Builder()
                        .setWidth(width)
                        .setHeight(height)
                        .setKeys(layerKeys)
                        .setAnimationKeys(actionKeys)
                        .setHiddenKeys(hiddenKeys)
                        .setTemplate(template)
                        .setListener(this)
                        .build(context);

                // Image loading errors inside the builder are returned rather than thrown, so they
                // are rethrown here to reach onRenderError through the catch and make this method
                // return null.
                Exception e = view.getLoadImagesException();
                if (e != null) {
                    throw e;
                }

                // The show time is stamped once the view has built without errors and before its
                // listeners are attached.
                adParams.setShowTime(System.currentTimeMillis());

                setupAnimation(context, view);

                setTemplateView(view);
                animationView = view;
            }
        } catch (Throwable e) {
            onRenderError(e);
        }

        return animationView;
    }

    public final void onAttachReady(final Context context) {
        // The animation, the DYNAMIC event and exposure tracking all wait for the view to reach a
        // window, because viewability can only be measured on an attached view.
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Start the template animation
                if (templateView != null) {
                    templateView.start();
                }

                if (adResult != null) {
                    if (adParams != null) {
                        adParams.reportEvent(AdEvent.AdEventTarget.DYNAMIC.getEvent());
                    }
                    trackExposure();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

        // Marks the attach step as done even though the view may not be attached yet; the show
        // report then depends only on onAdShown having run.
        attached = true;
        tryShow();
    }

    public final void trackExposure() {
        // The current view is captured so the callbacks report the view that was tracked, even if
        // adView is replaced later.
        final View exposureView = adView;
        viewabilityTracker.track(
                adResult.getRequestId(),
                AdEvent.AdSplashEvent.SPLASH.getEvent(),
                exposureView,
                new ViewabilityTracker.ViewabilityCallback() {
                    @Override
                    public void onExposed(long showTime, AdBidInfo adBidInfo, int from) {
                        reportExposureResult(exposureView, true, adBidInfo, from);
                    }

                    @Override
                    public void onNotExposed(AdBidInfo adBidInfo) {
                        reportExposureResult(exposureView, false, adBidInfo, 0);
                    }

                    @Override
                    public void onFailed(AdBidInfo adBidInfo) {
                        // The last argument gives the failure type: 0 when the view was not
                        // exposed, 3 when tracking failed, and the tracker's own value on success.
                        reportExposureResult(exposureView, false, adBidInfo, 3);
                    }
                });
    }

    public void reportExposureResult(View view, boolean success, AdBidInfo adBidInfo, int failedType) {
        if (listener != null) {
            listener.onExposureResult(view, 1, success, adBidInfo, failedType);
        }
    }

    public void reportExposure(int exposure, int animationType, int clickArea) {
        // Reporting the exposure stops viewability tracking; reportClick does the same, so either
        // event ends it.
        viewabilityTracker.stop();
        if (listener != null) {
            listener.onExposure(getAdView(), 1, exposure, animationType, clickArea);
        }
    }

    public void reportAdShow(View adView) {
        if (listener != null) {
            listener.onShow(adView);
        }
    }

    public void reportClick(View view) {
        viewabilityTracker.stop();
        if (listener != null) {
            listener.onClick(view);
        }
    }

    public void reportError(int code, String message) {
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    public void onAdClosed() {
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Wires the template's click layer to reportClick, then attaches an action listener whose key
     * depends on the template's animation type: 1 for full screen click, 2 for shake, 3 for slide
     * up, and the default action for any other value.
     */
    public final void setupAnimation(final Context context, ExpressAnimationView animationView) throws Exception {
        animationView.addClickListener(AdKeys.LAYER_CLICK, new ClickListenerBase(AdKeys.LAYER_CLICK) {
            @Override
            public void onClicked(View view) {
                reportClick(view);
            }
        }, context);

        int animationType = animationView.getAdAnimationType();
        String color = AdKeys.ACTION_DEFAULT;
        if (animationType == 1) {
            color = AdKeys.ACTION_FULL_SCREEN_CLICK;
        }

        if (animationType == 3) {
            color = AdKeys.ACTION_SLIDE_UP;
        }

        if (animationType == 2) {
            color = AdKeys.ACTION_SHAKE;
        }

        String finalColor = color;
        final int finalAnimationType = animationType;
        animationView.addAnimationListener(color, new ClickListenerBase(finalColor) {
            @Override
            public void onClicked(View view) {
                // A triggered action reports the DYNAMIC event and then goes through
                // handleAreaShow with the animation type and the listener's click area.
                int clickArea = getClickArea();
                adParams.reportEvent(AdEvent.AdEventTarget.DYNAMIC.getEvent());
                handleAreaShow(context, finalAnimationType, clickArea);
            }
        }, context);
    }

    public final void loadAdImage(final Context context, final ImageView adImageView, final View container) {
        adParams.getAdId();
        // A preloaded drawable is shown at once and reported as shown without any network check;
        // otherwise an empty URL or no network ends the method with no show report. getImageUrl
        // has already reported the empty-URL case.
        if (cachedDrawable != null) {
            adImageView.setImageDrawable(cachedDrawable);
            reportAdShow(container);
        } else {
            String url = getImageUrl();
            if (TextUtils.isEmpty(url) || !NetworkUtils.isNetworkAvailable(context)) {
                return;
            }

            ImageLoader
                    .with(context.getApplicationContext())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.CACHE_RESULT)
                    .into(new ImageTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            adImageView.setImageDrawable(resource);
                            adParams.reportEvent(AdEvent.AdEventTarget.EXPRESS.getEvent());
                            reportAdShow(container);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            onImageLoadFailed();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    /**
     * Never returns null: an empty string means no usable image. A missing material is reported as
     * 20025, and a missing or empty first image as 20026. Only the first entry of the image list
     * is checked.
     */
    public final String getImageUrl() {
        String resourceUrl = "";
        String sdkCodeId = adParams.getAdId();
        AdMaterial adm = getMaterial(adResult);
        if (adm == null) {
            String errorMsg = "ad adm is null";
            reportError(20025, errorMsg);
            ErrorReporter.report(sdkCodeId, ErrorReporter.TYPE_RENDER, 20025, errorMsg);
            return resourceUrl;
        }

        List<AdImageInfo> infoList = getImageList(adm);
        if (infoList != null && !infoList.isEmpty()) {
            AdImageInfo info = infoList.get(0);
            if (info != null && !TextUtils.isEmpty(info.getUrl())) {
                resourceUrl = info.getUrl();
                return resourceUrl;
            }
        }

        String errorMsg = "ad image is null";
        reportError(20026, errorMsg);
        ErrorReporter.report(sdkCodeId, ErrorReporter.TYPE_RENDER, 20026, describeParams(adParams));
        return resourceUrl;
    }

    public final void handleAreaShow(Context context, int animationType, int area) {
        boolean adUrl = false;
        AdMaterial adm = getMaterial(adResult);
        String url;
        // The main path needs clicks enabled, material present, show flag "1" and a resource URL.
        // If the resolved resource URL is already cached, the exposure value is 1; otherwise the
        // alternate URL is prefetched and the value is 0.
        if (adParams != null && adParams.isClickEnabled() && adm != null && "1"
                .equals(adm.getShowFlag()) && !TextUtils.isEmpty(adm.getResourceUrl())) {
            url = resolveUrl(adm.getResourceUrl());
            String backUrl = resolveUrl(adm.getAltUrl());
            boolean isUrlCacheReady = ResourceCache.contains(context, url);
            if (isUrlCacheReady) {
                adUrl = true;
            } else {
                ResourceCache.prefetch(context, backUrl);
            }
        } else {
            // Fallback path: without material, show flag "1" or an alternate URL, the method
            // returns and reports nothing. Example: clicks disabled, flag "1" and an alternate URL
            // set lead to a prefetch of that URL and reportExposure(0, type, area).
            if (adm == null || !"1".equals(adm.getShowFlag()) || TextUtils.isEmpty(adm.getAltUrl())) {
                return;
            }
            url = resolveUrl(adm.getAltUrl());
            ResourceCache.prefetch(context, url);
        }
        reportExposure(adUrl ? 1 : 0, animationType, area);
    }

    @Override
    public void onImageLoadFailed() {
        Logger.log("[load] AnExpressSplashAd Resource onLoadFailed");

        String errorMsg = "ad image load failed";
        reportError(20027, errorMsg);
        ErrorReporter.report(adParams.getAdId(), ErrorReporter.TYPE_RENDER, 20027, describeParams(adParams));
    }

    public final void tryShow() {
        // The check and reset run under the object's lock, so two callers cannot both see both
        // flags set; the show is reported once, and only a new pair of onAdShown and onAttachReady
        // reports it again.
        synchronized (this) {
            if (shown && attached) {
                reportAdShow(adView);
                shown = false;
                attached = false;
            }
        }
    }

    public final void setupClickArea(final Context context, View adView, View container, ImageView adImageView) {
        FrameLayout clickAreaView = adView.findViewById(R.id.jad_splash_click_area_container);
        LayoutInflater li = LayoutInflater.from(context);
        // Each branch adds the listed area layout to the click area container and binds the click
        // handler to the view that will be clickable; NORMAL hides the container entirely.
        AreaType areaType = getAreaType();
        Logger.log("areaType:" + areaType);
        switch (areaType) {
            case ONLY_TEXT: {
                View view = li.inflate(R.layout.jad_splash_click_area_type1, null);
                clickAreaView.addView(view, createLayoutParams());
                clickAreaView.setVisibility(View.VISIBLE);
                areaTypeCode = 1;
                bindClickListener(context, adView, container);
                clickView = adView;
                break;
            }

            case NORMAL: {
                areaTypeCode = 3;
                clickAreaView.setVisibility(View.GONE);
                bindClickListener(context, adView, container);
                clickView = adView;
                break;
            }

            case SHOW_TEXT_MASK: {
                View view = li.inflate(R.layout.jad_splash_click_area_type2, null);
                clickAreaView.addView(view, createLayoutParams());
                clickAreaView.setVisibility(View.VISIBLE);
                areaTypeCode = 4;
                bindClickListener(context, adView, container);
                clickView = adView;
                break;
            }

            case ONLY_TEXT_CLICK:
            default: {
                View view = li.inflate(R.layout.jad_splash_click_area_type2, null);
                // The image view takes every touch, so taps on the image are handled there and
                // only the inflated text area stays clickable.
                adImageView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                clickAreaView.addView(view, createLayoutParams());
                clickAreaView.setVisibility(View.VISIBLE);
                areaTypeCode = 2;
                bindClickListener(context, view, container);
                clickView = view;
            }
        }

    }

    public final FrameLayout.LayoutParams createLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A tap reports the EXPRESS event and then goes through handleAreaShow with animation type 0
     * and area 0, as image mode has no animation.
     */
    public final void bindClickListener(final Context context, View v, final View container) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adParams.reportEvent(AdEvent.AdEventTarget.EXPRESS.getEvent());
                container.removeCallbacks(null);
                handleAreaShow(context, 0, 0);
            }
        });
    }

    public int getAreaTypeCode() {
        return areaTypeCode;
    }

    public View getClickView() {
        return clickView;
    }

    public final AreaType getAreaType() {
        // A per-ad code from 1 to 4 takes priority; any other value falls back to the global SDK
        // setting.
        int configAreaType = adParams.getAreaTypeCode();
        AreaType areaType;
        if (configAreaType == 1) {
            areaType = AreaType.ONLY_TEXT;
        } else if (configAreaType == 2) {
            areaType = AreaType.ONLY_TEXT_CLICK;
        } else if (configAreaType == 3) {
            areaType = AreaType.NORMAL;
        } else if (configAreaType == 4) {
            areaType = AreaType.SHOW_TEXT_MASK;
        } else {
            areaType = getConfigAreaType();
        }
        return areaType;
    }

    @NonNull
    public final AreaType getConfigAreaType() {
        // Returns DEFAULT when no SDK config exists or its code is outside 1 to 4; setupClickArea
        // handles DEFAULT like ONLY_TEXT_CLICK.
        AreaType areaType = AreaType.DEFAULT;
        AdConfig sdk = SdkConfigHolder.getConfig();
        if (sdk == null) {
            Objects.toString(sdk);
            Logger.log("no config for splash ad");
        } else {
            int configAreaType = sdk.getSplashAreaType();
            if (configAreaType == 1) {
                areaType = AreaType.ONLY_TEXT;
            } else if (configAreaType == 2) {
                areaType = AreaType.ONLY_TEXT_CLICK;
            } else if (configAreaType == 3) {
                areaType = AreaType.NORMAL;
            } else if (configAreaType == 4) {
                areaType = AreaType.SHOW_TEXT_MASK;
            }
        }
        return areaType;
    }
}
