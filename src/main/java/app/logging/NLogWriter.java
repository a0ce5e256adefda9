/*
 * Receives protocol status callbacks and writes each tag and status code to logcat at info level.
 */
package app.logging;

import android.util.Log;

import app.logging.storage.LogStatusListener;

public final class NLogWriter implements LogStatusListener {

    public NLogWriter(LogWriterHolder holder) {
    }

    @Override
    public final void onProtocolStatus(String tag, int status) {
        Log.i("NLogWriter", "loganProtocolStatus: " + tag + "," + status);
    }
}
