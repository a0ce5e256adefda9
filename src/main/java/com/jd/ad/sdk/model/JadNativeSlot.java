/*
 * Carries the parameters of one native ad slot request plus timing values recorded around it.
 * Builder gathers placement id, ad type, size, skip time and interaction type, and build() copies
 * them into a fresh slot through its setters. Image dimensions, ak, sa, sen and the load, show,
 * click and delay times cannot be set from the Builder. They stay at zero or null until the slot's
 * own setters are called. toString lists the fields one per line for logging.
 */
package com.jd.ad.sdk.model;

public class JadNativeSlot {

    /**
     * Final and initialised to true, so isSupportDeepLink() returns true for every instance; the
     * Builder's setSupportDeepLink ignores its argument.
     */
    private final boolean isSupportDeepLink = true;
    private int adType;

    private float width;
    private float height;

    private float adImageWidth;
    private float adImageHeight;
    private int skipTime;

    private String ak;
    private String sa;
    private int sen;
    private String placementId;
    private long loadTime;
    private long showTime;
    private long clickTime;
    private long loadSucTime; // 广告加载时间
    private long delayShowTime;
    /**
     * The setter stores any int without checking it against the InteractionType constants.
     */
    private int interactionType = 0; /// 0 点击 1 摇一摇 2 上滑

    public float getAdImageHeight() {
        return adImageHeight;
    }

    public float getAdImageWidth() {
        return adImageWidth;
    }

    public int getAdType() {
        return adType;
    }

    public String getAk() {
        return ak;
    }

    public long getClickTime() {
        return clickTime;
    }

    public long getDelayShowTime() {
        return delayShowTime;
    }

    /**
     * Returns the value written by setInteractionType; the getter and setter names differ.
     */
    public int getDynamicInteractionType() {
        return interactionType;
    }

    public float getHeight() {
        return height;
    }

    public long getLoadSucTime() {
        return loadSucTime;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getSa() {
        return sa;
    }

    public int getSen() {
        return sen;
    }

    public long getShowTime() {
        return showTime;
    }

    public int getSkipTime() {
        return skipTime;
    }

    public float getWidth() {
        return width;
    }

    public boolean isSupportDeepLink() {
        return isSupportDeepLink;
    }

    public void setAdImageHeight(float adImageHeight) {
        this.adImageHeight = adImageHeight;
    }

    public void setAdImageWidth(float adImageWidth) {
        this.adImageWidth = adImageWidth;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }

    public void setDelayShowTime(long delayShowTime) {
        this.delayShowTime = delayShowTime;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setInteractionType(int type) {
        this.interactionType = type;
    }

    public void setLoadSucTime(long loadSucTime) {
        this.loadSucTime = loadSucTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setSa(String sa) {
        this.sa = sa;
    }

    public void setSen(int sen) {
        this.sen = sen;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public void setSkipTime(int skipTime) {
        this.skipTime = skipTime;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Prints each field on its own line; sen and delayShowTime are not included.
        return "JadNativeSlot{" +
                "\nplacementId='" + placementId + '\'' +
                "\nisSupportDeepLink=" + isSupportDeepLink +
                "\nadType=" + adType +
                "\nak='" + ak + '\'' +
                "\nsa='" + sa + '\'' +
                "\nwidth=" + width +
                "\nheight=" + height +
                "\nadImageWidth=" + adImageWidth +
                "\nadImageHeight=" + adImageHeight +
                "\nskipTime=" + skipTime +
                "\nloadTime=" + loadTime +
                "\nloadSucTime=" + loadSucTime +
                "\nshowTime=" + showTime +
                "\nclickTime=" + clickTime +
                "\ninteractionType=" + interactionType +
                '}';
    }

    /**
     * Plain int constants for the interaction field; nothing in the slot or Builder restricts
     * values to these three.
     */
    public interface InteractionType {
        int NORMAL = 0; // 点击
        int SHAKE = 1;  // 摇一摇
        int SWIPE = 2;  // 上滑
    }

    /**
     * Unset fields stay at zero or null, except interactionType, which starts as NORMAL. build()
     * allocates a new slot on each call, so one builder can produce several slots with the same
     * settings.
     */
    public static class Builder {
        private int adType;
        private float width;
        private float height;
        private int skipTime;
        private int interactionType = InteractionType.NORMAL;
        private String placementId;

        /**
         * Copies only the Builder's six values; adImageWidth, adImageHeight, the timing fields and
         * ak, sa and sen of the new slot remain at their defaults.
         */
        public JadNativeSlot build() {
            JadNativeSlot slot = new JadNativeSlot();
            slot.setPlacementId(placementId);
            slot.setAdType(adType);
            slot.setWidth(width);
            slot.setHeight(height);
            slot.setSkipTime(skipTime);
            slot.setInteractionType(interactionType);
            return slot;
        }

        /**
         * 参数使用已经废弃
         */
        @Deprecated
        public Builder setSupportDeepLink(boolean support) {
            // The argument is discarded; returning this keeps existing chained calls working.
            return this;
        }

        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        /**
         * Writes the slot's width and height, not adImageWidth and adImageHeight:
         * setImageSize(640, 320) gives getWidth() 640 and getAdImageWidth() 0.
         */
        public Builder setImageSize(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setInteractionType(int type) {
            this.interactionType = type;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setSkipTime(int skipTime) {
            this.skipTime = skipTime;
            return this;
        }
    }

}
