/*
 * Decodes an image file on the given looper's thread: the message's obj is appended to the view's
 * command-set base path, the result replaces the view's bitmap while holding the view's lock, then
 * a redraw is posted.
 */
package com.obrenix.adengine.lk_view;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class BitmapHandler extends Handler {
    public final ImageElement view;

    public BitmapHandler(ImageElement view, Looper looper) {
        super( looper );
        this.view = view;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            synchronized (view) {
                // A file that cannot be decoded leaves bitmap null; any thrown error skips the
                // redraw.
                view.bitmap = BitmapFactory.decodeFile( view.commandSet.basePath + message.obj, view.options);
            }
            view.postInvalidate();
        } catch (Throwable throwable) {
        }
    }
}
