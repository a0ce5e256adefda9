/*
 * Logs the parameters, then wraps category, event and parameter map in a CustomEvent and passes it
 * with the context and app id to NearMeStatistics.onBaseEvent.
 */
package com.heytap.nearx.track.adapter

import android.content.Context
import app.cache.Logger
import com.heytap.statistics.NearMeStatistics
import com.heytap.statistics.event.CustomEvent

/**
 * Reports through the statistics SDK.
 * @see NearMeStatistics.onBaseEvent
 */
class StatisticsTrackAdapter(
    private val context: Context,
    private val logger: Logger
) : TrackAdapter() {

    override fun track2(appId: Int, categoryId: String, eventId: String) {
        logger.i("TrackAdapter", "V1TrackAdapter.track ${getParams().toString()}")
        NearMeStatistics.onBaseEvent(context, appId, CustomEvent(categoryId, eventId, getParams()))
    }
}
