/*
 * main runs this class through JUnitCore, because the Android classes App needs exist only inside
 * Robolectric's test runner. It prints failure traces to standard error and sets the exit code.
 * run goes through the whole life of App in order: setup, surface created and resized to
 * 1080x1920, five frames, pause, surface destroyed, stop and destroy. It then prints each
 * NativeEngine log line.
 */
package com.obrovel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The README's start command: starts App under Robolectric, Android's stand-in here, the way
 * Android would, and prints the engine stand-in's log lines. It is a launcher, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static void main(String[] args) {
        // Calling run directly would skip Robolectric's runner and the Android environment it sets
        // up.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only if run completed without failure, so a shell script can check
        // the launch.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Paused frames with a 16 ms delay make each idleFor step below deliver one frame, so the
        // loop produces five OnUpdate calls.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        AppView view = (AppView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Each callback gets surfaceChanged right after surfaceCreated, so the engine learns the
        // 1080x1920 size before the first frame.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        }
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
        // The surface is destroyed between pause and stop, and frames are no longer driven after
        // that.
        controller.pause();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        controller.stop().destroy();
        // The log is read after teardown, so it includes the OnGraphDestroy line and its frame
        // count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeEngine")) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
