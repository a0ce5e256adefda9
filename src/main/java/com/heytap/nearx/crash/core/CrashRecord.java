/*
 * Holds one callback's event id and config and turns the current crash into a CrashReport.
 * shouldReport must run first, because it captures the stack trace text that toRecord copies into
 * the report and passes to Md5Util.md5. Until then the trace is null.
 */
package com.heytap.nearx.crash.core;

import android.text.TextUtils;
import android.util.Log;

import com.heytap.nearx.crash.CrashConfig;
import com.heytap.nearx.crash.core.store.CrashReport;
import com.heytap.nearx.visulization_assist.TrackField;
import com.heytap.nearx.visulization_assist.Trackable;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示收集到的原始异常事件
 * {@link com.heytap.nearx.crash.CrashCallback#collect()} 会返回这个对象
 * 最后会生成 {@link CrashReport} 表示去重过后的异常事件
 */
public class CrashRecord {

    private long eventId;

    private CrashConfig config;

    private String stackTrace;

    public CrashRecord(long eventId, CrashConfig config) {
        this.eventId = eventId;
        this.config = config;
    }

    /**
     * 收集 {@link TrackField} 注解的字段
     */
    private JSONObject toJson(Trackable trackable) throws JSONException, IllegalAccessException {
        // Reads every field marked with TrackField, from the concrete class up through its
        // superclasses, stopping before Object; a null trackable gives null.
        if (trackable != null) {
            Class<?> clazz = trackable.getClass();
            JSONObject json = new JSONObject();
            do {
                for (Field field : clazz.getDeclaredFields()) {
                    TrackField trackField = field.getAnnotation(TrackField.class);
                    if (trackField != null) {
                        String key = trackField.value();
                        // An empty annotation value falls back to the field's own name.
                        if (TextUtils.isEmpty(key)) {
                            key = field.getName();
                        }
                        field.setAccessible(true);
                        // Values are stored as String.valueOf text, so a null field becomes
                        // "null"; a superclass field with the same key is visited later and
                        // overwrites the subclass value.
                        json.put(key, String.valueOf(field.get(trackable)));
                    }
                }
                clazz = clazz.getSuperclass();
            } while (clazz != null && clazz != Object.class);
            return json;
        }
        return null;
    }

    public CrashReport toRecord() {
        CrashReport record = new CrashReport();
        record.eventId = eventId;
        try {
            // When getKvProperties returns null, props is null and the resulting exception is
            // swallowed, leaving kvProperties unset; a reflection or JSON failure does the same.
            JSONObject props = toJson(config.getKvProperties());
            record.kvProperties = props.toString();
        } catch (Exception ignored) {
        }
        record.moduleVersion = config.getModuleVersion();
        record.exception = stackTrace;
        record.md5 = Md5Util.md5(record.exception);
        // The timestamp is taken when the report is built inside the crash task.
        record.eventTime = System.currentTimeMillis();
        return record;
    }

    public boolean shouldReport(Thread t, Throwable e) {
        // The trace is captured even when config.filter then rejects the event.
        stackTrace = Log.getStackTraceString(e);
        return config.filter(t, e);
    }
}
