/*
 * Runnable that turns one recorded action string from an ad view into a listener callback. run
 * reads the view's stored down and up touch data and builds a ZkViewSDK.Event whose coordinates
 * are rescaled and shifted into content-view space. It then picks a callback by the action's
 * prefix: onAdClick, onUserAction or onScene, and falls back to onAction when no prefix branch set
 * handled. The click and user-action branches also report through reportEvent. Any Throwable
 * raised inside run is printed and swallowed, so it does not leave run.
 */
package com.obrenix.adengine.lk_sdkwrapper;

import com.wrapper_oaction.ZkViewSDK;

import java.util.Map;

public class ActionTask implements Runnable {
    public final String action;
    public final int index;
    public final String key;
    public final AdView.ActionSource source;

    public ActionTask(AdView.ActionSource actionSource, String action, int index, String key) {
        this.source = actionSource;
        this.action = action;
        this.index = index;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public void run() {
        AdView adView = this.source.adView;
        try {
            // With no listener there is nothing to dispatch, so no event is built and nothing is
            // reported.
            if (adView.actionListener == null) {
                return;
            }
            int[] contentLocation = new int[2];
            int[] viewLocation = new int[2];
            adView.contentView.getLocationOnScreen(contentLocation);
            adView.getLocationOnScreen(viewLocation);
            ZkViewSDK.Event event = new ZkViewSDK.Event();
            event.downEvent = adView.downEvent;
            event.upEvent = adView.upEvent;
            float scale = adView.scale;
            // Scale the touch points and shift them by the offset between this view and the content view
            event.downX = (int) (adView.downX * scale - (viewLocation[0] - contentLocation[0]));
            // For example, downX 100 at scale 2 with the view at screen x 50 and the content view
            // at x 10 gives 200 - (50 - 10) = 160.
            event.downY = (int) (adView.downY * scale - (viewLocation[1] - contentLocation[1]));
            event.downTime = adView.downTime;
            event.upX = (int) (adView.upX * scale - (viewLocation[0] - contentLocation[0]));
            event.upY = (int) (adView.upY * scale - (viewLocation[1] - contentLocation[1]));
            event.upTime = adView.upTime;
            Map extras = adView.getExtras(this.key);
            boolean handled;
            String name;
            String label = "";
            // A colon splits the name from its label, so "adclick_btn_buy:Buy" gives name
            // "adclick_btn_buy" and label "Buy". With no colon, or more than one, the whole action
            // becomes the name and the label stays empty.
            if (this.action.startsWith("adclick_btn_")) {
                String[] split = this.action.split(":");
                if (split == null || split.length != 2) {
                    name = this.action;
                } else {
                    name = split[0];
                    label = split[1];
                }
                // The int argument is 0 here for button clicks and 1 in the branch below for
                // non-button clicks.
                adView.actionListener.onAdClick(adView.adParams, name, event, 0, label, adView.getIndexData(this.index), extras);
                adView.reportEvent("adaction", -1L, label, name);
                handled = true;
            } else if (this.action.startsWith("adclick_not_btn_")) {
                String[] split = this.action.split(":");
                if (split == null || split.length != 2) {
                    name = this.action;
                } else {
                    name = split[0];
                    label = split[1];
                }
                adView.actionListener.onAdClick(adView.adParams, name, event, 1, label, adView.getIndexData(this.index), extras);
                adView.reportEvent("adaction", -1L, label, name);
                handled = true;
            } else if (this.action.startsWith("useraction_")) {
                String[] split = this.action.split(":");
                if (split == null || split.length != 2) {
                    name = this.action;
                } else {
                    name = split[0];
                    label = split[1];
                }
                adView.actionListener.onUserAction(adView.adParams, name, event, label, adView.getIndexData(this.index), extras);
                adView.reportEvent("useraction", -1L, label, name);
                handled = true;
            } else if (this.action.startsWith("scene_")) {
                String[] split = this.action.split(":");
                handled = false;
                if (split != null) {
                    // A lone part such as "scene_x" is passed as both arguments of onScene; with
                    // more than two parts, only the first two are used.
                    if (split.length == 1) {
                        adView.actionListener.onScene(adView.adParams, split[0], split[0], adView.getIndexData(this.index), extras);
                        handled = true;
                    } else if (split.length >= 2) {
                        adView.actionListener.onScene(adView.adParams, split[0], split[1], adView.getIndexData(this.index), extras);
                        handled = true;
                    }
                }
            } else {
                handled = false;
            }
            // Only actions that match no prefix, or a scene split of neither size, reach onAction,
            // and they get the raw action string.
            if (!handled) {
                adView.actionListener.onAction(adView.adParams, this.action, event, adView.getIndexData(this.index), extras);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
