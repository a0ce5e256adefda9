/*
 * Default filter: it sends each report as a custom event through NearMeStatistics, using the
 * report's TrackField-marked fields as event data. It returns whether that succeeded. One shared
 * instance lives in a nested holder class.
 */
package com.heytap.nearx.crash.core;

import android.text.TextUtils;

import com.heytap.nearx.crash.EventFilter;
import com.heytap.nearx.crash.core.store.CrashReport;
import com.heytap.nearx.visulization_assist.TrackField;
import com.heytap.nearx.visulization_assist.Trackable;
import com.heytap.statistics.NearMeStatistics;
import com.heytap.statistics.event.CustomEvent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * EventFilter 默认处理器
 */
public class StatisticsFilter extends EventFilter {

    /**
     * The holder class is initialized on the first call, so class loading creates the instance
     * lazily and only once.
     */
    public static EventFilter getInstance() {
        return InstanceHolder.get();
    }

    /**
     * 收集 {@link TrackField} 注解的字段
     */
    private Map<String, String> collectFields(Trackable trackable) throws IllegalAccessException {
        // Same hierarchy walk as CrashRecord.toJson but into a map; a null trackable yields null,
        // and a superclass field overwrites a subclass field with the same key.
        if (trackable != null) {
            Class<?> clazz = trackable.getClass();
            Map<String, String> fields = new HashMap<>();
            do {
                for (Field field : clazz.getDeclaredFields()) {
                    TrackField trackField = field.getAnnotation(TrackField.class);
                    if (trackField != null) {
                        String key = trackField.value();
                        if (TextUtils.isEmpty(key)) {
                            key = field.getName();
                        }
                        field.setAccessible(true);
                        fields.put(key, String.valueOf(field.get(trackable)));
                    }
                }
                clazz = clazz.getSuperclass();
            } while (clazz != null && clazz != Object.class);
            return fields;
        }
        return null;
    }

    @Override
    public boolean accept(CrashReport record) {
        boolean accept = true;
        try {
            // Any throwable while casting the report to Trackable, collecting its fields or
            // sending the event turns the result into false.
            CustomEvent event = new CustomEvent("01_0000", "01_0000_01",
                    collectFields((Trackable) record));
            // The long id is narrowed to int by keeping its low 32 bits; for example 4294967297
            // becomes 1.
            NearMeStatistics.onBaseEvent(ContextHolder.getContext(), (int) record.eventId, event);
        } catch (Throwable throwable) {
            accept = false;
        }
        return accept;
    }

    public static class InstanceHolder {
        private static final StatisticsFilter instance = new StatisticsFilter();

        public static StatisticsFilter get() {
            return instance;
        }
    }
}
