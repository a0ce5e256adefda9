/*
 * Serialises one log entry into a compact JSON string with the message, tag, level, current
 * process name and pid under the short keys m, t, l, p and pid.
 */
package app.logging;

import android.os.Process;

import app.logging.util.LogContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转换日志项目
 */
public final class LogRecordFormatter {

    /**
     * 格式化日志
     */
    public final String format(String tag, String msg, byte level) {
        JSONObject logInfoObj = new JSONObject();
        try {
            logInfoObj.put("m", msg);
            logInfoObj.put("t", tag);
            logInfoObj.put("l", level);
            logInfoObj.put("p", LogContext.getProcessName(LogContext.appContext));
            logInfoObj.put("pid", Process.myPid());
            return logInfoObj.toString();
        } catch (JSONException e) {
            if (LogSdk.debugEnabled) {
                e.printStackTrace();
            }
            // On failure the caller still gets a string, so the entry is not lost. The stack trace
            // is printed only when LogSdk.debugEnabled is set.
            return "format exception:" + e.toString();
        }
    }
}
