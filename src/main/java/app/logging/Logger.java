/*
 * Routes each message to up to two sinks: the LogCache file writer and logcat. Empty tags or
 * messages are dropped. For each sink, a level of -1 turns it off; otherwise a message passes only
 * if its level is at least that sink's threshold.
 */
package app.logging;

import android.text.TextUtils;
import android.util.Log;

import app.logging.cache.LogCache;
import app.logging.core.LogCore;

public final class Logger extends LogCore {

    public final LogCache writer;

    public Logger(LogCache writer) {
        this.writer = writer;
    }

    @Override
    public final void log(final String tag, final String message, final boolean toConsole, final byte loggerLevel) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(message)) {
            return;
        }

        // Example: with fileLevel 3, a level-2 message is not stored, while a level-3 message is
        // passed to the cache.
        if (fileLevel != -1) {
            // log验证写入log
            if (loggerLevel >= fileLevel) {
                if (!(TextUtils.isEmpty(tag) || TextUtils.isEmpty(message)) && writer != null) {
                    writer.write(tag, message, loggerLevel, 101);
                }
            }
        }
        // 需要控制台输出
        if (toConsole && consoleLevel != -1) {
            // Levels below the console threshold end the call here. The file write has already
            // happened, so the order of the two blocks matters.
            if (loggerLevel < consoleLevel) {
                return;
            }
            // Levels 1 to 5 map to verbose, debug, info, warn and error; any other level prints
            // nothing.
            switch (loggerLevel) {
                case 1:
                    Log.v(tag, message);
                    break;
                case 2:
                    Log.d(tag, message);
                    break;
                case 3:
                    Log.i(tag, message);
                    break;
                case 4:
                    Log.w(tag, message);
                    break;
                case 5:
                    Log.e(tag, message);
                default:
            }
        }
    }
}
