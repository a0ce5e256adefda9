/*
 * Builds the reports for one crash from the records the callbacks returned, keeping at most one
 * report per event id.
 */
package com.heytap.nearx.crash.core;

import com.heytap.nearx.crash.core.store.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 合并从 {@link com.heytap.nearx.crash.CrashCallback} 中收集的异常事件
 * 去重/过滤 {@link CrashReport}
 */
public class RecordMerger {

    private List<CrashRecord> events;

    public RecordMerger(List<CrashRecord> events) {
        this.events = events;
    }

    public List<CrashReport> merge(Thread t, Throwable e) {
        Map<Long, CrashReport> container = new HashMap<>();
        for (CrashRecord event : events) {
            // 过滤需要上报的异常事件
            if (event.shouldReport(t, e)) {
                CrashReport record = event.toRecord();
                // The first accepted record for an eventId wins and later ones with that id are
                // dropped. The list returned follows HashMap order, not input order, and is empty
                // when no record is accepted.
                if (!container.containsKey(record.eventId)) {
                    container.put(record.eventId, record);
                }
            }
        }
        return new ArrayList<>(container.values());
    }
}
