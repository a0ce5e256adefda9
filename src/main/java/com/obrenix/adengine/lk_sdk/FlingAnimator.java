/*
 * Steps a decelerating fling that slides an unlock target along a straight line, one frame per
 * message. Each message turns the time since startTime into the remaining share of distance. Once
 * that share falls to zero or below, it switches to a shrinking overshoot kept in the shared
 * FlingState and walks that state's stops array segment by segment. The result is mapped onto the
 * UnlockPath passed as listener, which must be an UnlockPath or the cast fails. The handler
 * reposts itself every 16 ms, and the first message has to come from elsewhere; when a frame posts
 * nothing, the target gets onMoveEnd.
 */
package com.obrenix.adengine.lk_sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.obrenix.adengine.lk_unlock.UnlockPath;

/**
 * Custom {@link Handler} that steps a decelerating fling every 16 ms and moves
 * the target of an {@link UnlockPath} along its line.
 */
public class FlingAnimator extends Handler {

    public final FlingState scrollState;
    public final long startTime;
    public final float distance;
    public final float initialVelocity;
    public final float deceleration;
    public final FlingState.FlingListener listener;

    public FlingAnimator(final FlingState scrollState, final Looper looper, final long startTime, final float distance,
                         final float initialVelocity, final float deceleration, final FlingState.FlingListener listener) {
        super(looper);
        this.startTime = startTime;
        this.scrollState = scrollState;
        this.distance = distance;
        this.initialVelocity = initialVelocity;
        this.deceleration = deceleration;
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {

        // Elapsed time in seconds, e.g. 250 ms gives 0.25.
        final float l = (SystemClock.uptimeMillis() - startTime) / 1e3f;

        // Remaining fraction of the distance after uniformly decelerated motion
        float value = (distance - (initialVelocity * l + 0.5f * deceleration * l * l)) / distance;

        // Past the end of the ideal motion, the overshoot shrinks by a step that itself decays
        // each frame but never drops below 0.01, so it keeps moving.
        if (value < 0f) {
            scrollState.overshoot -= scrollState.overshootStep;
            value = scrollState.overshoot;
            scrollState.overshootStep -= scrollState.stepDecay;
            if (scrollState.overshootStep < 1e-2f) {
                scrollState.overshootStep = 1e-2f;
            }
        }
        if (value > 0f) {
            sendEmptyMessageDelayed(0, 16);
        } else if (scrollState.stops[scrollState.stopIndex] >= scrollState.stops[scrollState.stopIndex - 1]) {
            // Rising segment, e.g. stops {0, 0.2}, offset 0: value -0.1 maps to 0.1 and keeps
            // going, while -0.3 maps to 0.3, which is clamped to 0.2, sets offset to 0.2 and
            // advances to stop 2.
            value = scrollState.stops[scrollState.stopIndex - 1] - value - scrollState.offset;
            if (value >= scrollState.stops[scrollState.stopIndex]) {
                value = scrollState.stops[scrollState.stopIndex];
                scrollState.offset = Math.abs(scrollState.stops[scrollState.stopIndex - 1]) + Math.abs(scrollState.stops[scrollState.stopIndex]) + scrollState.offset;
                scrollState.stopIndex += 1;
            }
            // After the last stop nothing is reposted, which ends the fling.
            if (scrollState.stopIndex < scrollState.stops.length) {
                sendEmptyMessageDelayed(0, 16);
            }
        } else {
            // Falling segment mirrors the rising case, with value added instead of subtracted and
            // the comparison reversed.
            value = value + scrollState.stops[scrollState.stopIndex - 1] + scrollState.offset;
            if (value <= scrollState.stops[scrollState.stopIndex]) {
                value = scrollState.stops[scrollState.stopIndex];
                scrollState.offset = Math.abs(scrollState.stops[scrollState.stopIndex - 1]) + Math.abs(scrollState.stops[scrollState.stopIndex]) + scrollState.offset;
                scrollState.stopIndex += 1;
            }
            if (scrollState.stopIndex < scrollState.stops.length) {
                sendEmptyMessageDelayed(0, 16);
            }
        }
        final UnlockPath path = (UnlockPath) listener;
        // Converts the fraction back to a distance and divides by the path length to get the
        // point's position along the path's direction.
        final float progress = value * distance / path.length;
        path.target.moveTo(path.directionX * progress + path.startX, progress * path.directionY + path.startY, true);
        // No pending message means this frame posted none, so it was the last.
        if (!hasMessages(0)) {
            ((UnlockPath) listener).target.onMoveEnd();
        }
    }
}
