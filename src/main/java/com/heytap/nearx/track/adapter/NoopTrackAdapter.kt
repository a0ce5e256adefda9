/*
 * Last-choice adapter whose track2 drops every event, leaving collected parameters unreported.
 */
package com.heytap.nearx.track.adapter

class NoopTrackAdapter : TrackAdapter() {

    override fun track2(appId: Int, categoryId: String, eventId: String) {
        // do nothing.
    }
}
