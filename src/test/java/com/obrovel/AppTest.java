/*
 * Runs App under Robolectric and checks what it passes to NativeEngine by reading that class's
 * static fields and its log lines. The Choreographer is paused, so frames advance only when the
 * test moves the main looper's clock. start resets the statics first, because they carry over from
 * one test to the next.
 */
package com.obrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    App app;

    @Before
    public void start() {
        // With the Choreographer paused and a 16 ms frame delay, each 16 ms step of the main
        // looper delivers exactly one frame, so frames(3) means three OnUpdate calls.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        NativeEngine.frames = 0;
        NativeEngine.input = null;
        // Setting -1 before setup proves that onCreate wrote the task id, rather than a value left
        // over from an earlier test.
        App.s_taskId = -1;
        app = Robolectric.buildActivity(App.class).setup().get();
    }

    AppView appView() {
        // App's content view is the one AppView it sets, so it is the first child of the content
        // frame.
        return (AppView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
    }

    static long destroyCalls() {
        // Counts the logged OnGraphDestroy calls, because the engine keeps no field for them.
        return ShadowLog.getLogsForTag("NativeEngine").stream().filter(l -> l.msg.startsWith("OnGraphDestroy")).count();
    }

    @Test
    public void startShowsAppViewAndRecordsTask() {
        assertTrue(appView() instanceof AppView);
        assertEquals(app.getTaskId(), App.s_taskId);
    }

    @Test
    public void surfaceDrivesTheEngineFrameByFrame() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(appView()).getFakeSurfaceHolder();
        // After surfaceCreated the engine gets OnGraphCreate, and then one OnUpdate per frame.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        assertTrue(ShadowLog.getLogsForTag("NativeEngine").get(0).msg.startsWith("OnGraphCreate"));
        frames(3);
        assertEquals(3, NativeEngine.frames);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 640, 360);
        assertEquals(640, NativeEngine.width);
        assertEquals(360, NativeEngine.height);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        frames(3);
        // After surfaceDestroyed, no more frames reach the engine: the count stays at 3, and
        // OnGraphDestroy has been logged exactly once.
        assertEquals(3, NativeEngine.frames);
        assertEquals(1, destroyCalls());

        // a surface of another task is let go without destroying the engine's graphics
        App.s_taskId = app.getTaskId() + 1;
        // The count of 1 checked below shows that destroying this surface does not call
        // OnGraphDestroy again.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertEquals(1, destroyCalls());
    }

    @Test
    public void inputDlgHandsEditedTextToEngine() {
        // App opens the dialog through runOnUiThread, so the looper must run before the dialog
        // exists.
        App.ShowInputDlg("Name", "abc", null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        InputDlg dlg = (InputDlg) ShadowDialog.getLatestDialog();
        EditText field = dlg.editText;
        assertEquals("abc", field.getText().toString());
        // The field starts with the content and the cursor at its end: 3 for "abc".
        assertEquals(3, field.getSelectionStart());
        // inputType 0 still yields a text-class field, while a non-zero type such as
        // TYPE_CLASS_NUMBER is used as given.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        field.setText("abcd");
        // The view with id 1 hands the field's current text to OnInput and closes the dialog. The
        // view with id 2 closes it without calling OnInput.
        dlg.findViewById(1).performClick();
        assertEquals("abcd", NativeEngine.input);
        assertFalse(dlg.isShowing());

        App.ShowInputDlg("Age", "7", null, InputType.TYPE_CLASS_NUMBER);
        shadowOf(Looper.getMainLooper()).idle();
        dlg = (InputDlg) ShadowDialog.getLatestDialog();
        assertEquals(InputType.TYPE_CLASS_NUMBER, dlg.editText.getInputType());
        NativeEngine.input = null;
        dlg.findViewById(2).performClick();
        assertNull(NativeEngine.input);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void textDlgHandsEditedTextToEngine() {
        App.ShowTextDlg("Note", "line", null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextDlg dlg = (TextDlg) ShadowDialog.getLatestDialog();
        EditText field = dlg.editText;
        // TextDlg's field allows up to 4 lines, and its cursor also starts at the end (4 for
        // "line").
        assertEquals(4, field.getMaxLines());
        assertEquals("line", field.getText().toString());
        assertEquals(4, field.getSelectionStart());
        field.append("\nmore");
        dlg.findViewById(1).performClick();
        assertEquals("line\nmore", NativeEngine.input);
        assertFalse(dlg.isShowing());

        App.ShowTextDlg("Note", "x", null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dlg = (TextDlg) ShadowDialog.getLatestDialog();
        NativeEngine.input = null;
        dlg.findViewById(2).performClick();
        assertNull(NativeEngine.input);
        assertFalse(dlg.isShowing());
    }
}
