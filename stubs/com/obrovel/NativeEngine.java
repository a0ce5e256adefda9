package com.obrovel;

import android.util.Log;
import android.view.Surface;

/**
 * Stand-in for the game's native engine library, which is not in the tree and cannot be had.
 * It keeps what App's calls carry and logs one line per call; it renders nothing.
 */
public final class NativeEngine {
    private static final String TAG = "NativeEngine";

    public static Surface surface;
    public static int width, height;
    public static int frames;
    public static String input;

    public static void OnGraphCreate(Surface s) {
        surface = s;
        Log.i(TAG, "OnGraphCreate surface=" + s);
    }

    public static void OnGraphChange(int w, int h) {
        width = w;
        height = h;
        Log.i(TAG, "OnGraphChange " + w + "x" + h);
    }

    public static void OnGraphDestroy() {
        Log.i(TAG, "OnGraphDestroy after " + frames + " frames");
    }

    public static void OnUpdate() {
        frames++;
        Log.i(TAG, "OnUpdate frame " + frames);
    }

    public static void OnInput(String text) {
        input = text;
        Log.i(TAG, "OnInput " + text);
    }
}
