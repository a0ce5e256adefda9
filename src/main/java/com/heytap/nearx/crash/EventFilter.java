/*
 * Base type for deciding whether a stored crash report is accepted, plus a shared instance slot
 * any code can set.
 */
package com.heytap.nearx.crash;

import com.heytap.nearx.crash.core.store.CrashReport;

public abstract class EventFilter {
    public static EventFilter instance;

    public abstract boolean accept(CrashReport record);
}
