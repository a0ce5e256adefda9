/*
 * Hands the context, app id, category, event and parameter map to the caller's StatisticCallback.
 */
package com.heytap.nearx.track.adapter

import android.content.Context
import app.cache.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback

/**
 * Forwards the event and its parameters to the caller's [StatisticCallback].
 * @see StatisticCallback.recordCustomEvent
 */
class CallbackTrackAdapter(
    private val context: Context,
    private val callback: StatisticCallback,
    private val logger: Logger
) : TrackAdapter() {

    override fun track2(appId: Int, categoryId: String, eventId: String) {
        logger.i("TrackAdapter", "CustomTrackAdapter.track ${getParams().toString()}")
        // The map passed is this adapter's own mutable map, not a copy, so later put calls change
        // what the callback holds.
        callback.recordCustomEvent(context, appId, categoryId, eventId, getParams())
    }
}
