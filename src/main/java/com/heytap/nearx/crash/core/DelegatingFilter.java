/*
 * Chooses, for each report, between the custom filter and the statistics filter.
 */
package com.heytap.nearx.crash.core;

import com.heytap.nearx.crash.EventFilter;
import com.heytap.nearx.crash.core.store.CrashReport;

public class DelegatingFilter extends EventFilter {

    @Override
    public boolean accept(CrashReport record) {
        EventFilter custom = EventFilter.instance;
        // Short-circuits: the statistics filter runs only when no custom filter is set or it
        // returns false.
        return custom != null && custom.accept(record)
                || StatisticsFilter.getInstance().accept(record);
    }
}
