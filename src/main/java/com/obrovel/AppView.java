/*
 * Forwards this view's surface lifecycle to App's static hooks and runs a per-frame update loop on
 * the Choreographer. Surface creation starts the loop, each frame schedules the next before
 * calling App.OnUpdate, and surface destruction stops it.
 */
package com.obrovel;

import android.app.Activity;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AppView extends SurfaceView implements SurfaceHolder.Callback,
        Choreographer.FrameCallback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        App.OnGraphCreate(surfaceHolder.getSurface());
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder,
                               int format,
                               int w, int h) {
        App.OnGraphChange(w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The frame loop is stopped before any graphics teardown, so OnUpdate cannot run after
        // OnGraphDestroy.
        Choreographer.getInstance().removeFrameCallback(this);
        // 仅当本Activity所在任务与记录的任务一致时才销毁图形
        if (activity.getTaskId() == App.s_taskId)
            App.OnGraphDestroy();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Reposting first keeps one callback pending per frame until surfaceDestroyed removes it.
        Choreographer.getInstance().postFrameCallback(this);
        App.OnUpdate();
    }

    public AppView(Activity activity) {
        super(activity);
        this.activity = activity;
        surfaceHolder = getHolder();
        // Registering makes this view receive its own surface callbacks.
        surfaceHolder.addCallback(this);
    }

    public final Activity activity;
    public final SurfaceHolder surfaceHolder;
}
