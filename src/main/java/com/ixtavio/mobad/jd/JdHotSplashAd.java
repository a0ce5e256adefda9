/*
 * Hot-start variant of JdSplashAd: it reports itself as not a cold splash, and showAd renders the
 * native ad, material data, image path and icon path already held by JdSplashAd into the given
 * activity.
 */
package com.ixtavio.mobad.jd;

import android.app.Activity;
import android.content.Context;

import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.ad.splash.SplashAdParams;
import com.ixtavio.mobad.core.AdEventListener;
import com.ixtavio.mobad.core.engine.EngineService;

public class JdHotSplashAd extends JdSplashAd {

    public JdHotSplashAd(Context context, String posId, String templateId, SplashAdParams spec, String appKey,
                         SplashAdListener interactionListener, EngineService engineService, AdEventListener eventListener) {
        super(context, posId, templateId, spec, appKey, interactionListener, engineService, eventListener);
    }

    @Override
    public boolean isColdSplash() {
        return false;
    }

    @Override
    public void showAd(Activity context) {
        if (context != null) {
            // A null activity makes showAd do nothing.
            renderAd(context, mNativeAd, mMaterialData, mImagePath, mIconPath);
        }
    }

}
