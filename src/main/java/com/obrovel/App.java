package com.obrovel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Surface;

/**
 * The activity that starts the program: it shows the AppView whose surface and frames drive the
 * game's native engine, and opens the text dialogs that the engine asks for.
 */
public class App extends Activity {
    public static int s_taskId;
    /**
     * Set only in onCreate. The dialog methods below dereference it, so they throw
     * NullPointerException if called before any App is created.
     */
    public static App s_app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_app = this;
        // AppTest shows that a surface destroyed while this differs from the activity's task never
        // reaches OnGraphDestroy.
        s_taskId = getTaskId();
        setContentView(new AppView(this));
    }

    /**
     * These forwards run on the caller's thread; only the two dialog methods switch to the UI
     * thread.
     */
    public static void OnGraphCreate(Surface surface) {
        NativeEngine.OnGraphCreate(surface);
    }

    public static void OnGraphChange(int w, int h) {
        NativeEngine.OnGraphChange(w, h);
    }

    public static void OnGraphDestroy() {
        NativeEngine.OnGraphDestroy();
    }

    public static void OnUpdate() {
        NativeEngine.OnUpdate();
    }

    public static void OnInput(String text) {
        NativeEngine.OnInput(text);
    }

    // Called by the engine: the dialogs are opened on the UI thread.
    public static void ShowInputDlg(final String title, final String content, final String icon, final int inputType) {
        s_app.runOnUiThread(() -> new InputDlg(s_app, title, content, icon, inputType).show());
    }

    public static void ShowTextDlg(final String title, final String content, final String icon, final int style) {
        s_app.runOnUiThread(() -> new TextDlg(s_app, title, content, icon, style).show());
    }
}
