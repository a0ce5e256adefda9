/*
 * Copies each collected parameter into a new TrackEvent built with the event id, then commits it
 * to the TrackContext looked up for appId.
 */
package com.heytap.nearx.track.adapter

import app.cache.Logger
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.TrackEvent

/**
 * Reports through [TrackEvent] once the host app has initialized Track.
 */
class TrackEventAdapter(private val logger: Logger) : TrackAdapter() {

    override fun track2(appId: Int, categoryId: String, eventId: String) {
        logger.i("TrackAdapter", "V2TrackAdapter.track ${getParams().toString()}")
        val event = TrackEvent("", eventId)
        for ((key, value) in getParams()) {
            event.add(key, value)
        }
        event.commit(TrackContext.get(appId))
    }
}
