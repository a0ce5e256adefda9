/*
 * Forwards cloud-config custom events, with their app id, category, event id and attributes, to
 * the stat config's statisticCaller. Nothing is recorded when that caller is null.
 */
package com.heytap.okhttp.extension

import android.content.Context
import com.heytap.nearx.cloudconfig.adapter.EventRecorder
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

class StatisticEventRecorder(private val config: HttpStatConfig) : EventRecorder {

    override fun recordEvent(
        context: Context,
        appId: Int,
        categoryId: String,
        eventId: String,
        map: MutableMap<String, String>
    ) {
        config.statisticCaller?.recordCustomEvent(
            context,
            appId,
            categoryId,
            eventId,
            map
        )
    }
}
