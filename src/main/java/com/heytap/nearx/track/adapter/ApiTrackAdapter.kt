/*
 * Logs the collected parameters, then converts them to a JSONObject and sends it with the category
 * and event ids through a fixed TrackApi instance.
 */
package com.heytap.nearx.track.adapter

import app.cache.Logger
import com.oplus.nearx.track.TrackApi

/**
 * Reports directly through the track api.
 * @see TrackApi.track
 */
class ApiTrackAdapter(private val logger: Logger) : TrackAdapter() {

    override fun track2(appId: Int, categoryId: String, eventId: String) {
        logger.i("TrackAdapter", "V3TrackAdapter.track ${getParams()}")
        val json = toJson(getParams())
        TrackApi.getInstance(20214).track(categoryId, eventId, json)
    }
}
