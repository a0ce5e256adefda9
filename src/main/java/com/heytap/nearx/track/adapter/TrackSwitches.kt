/*
 * Holds the probes that TrackAdapter.create uses to choose a reporting channel; each catches any
 * Throwable, including a missing library class, and reports false instead.
 */
package com.heytap.nearx.track.adapter

import android.content.Context
import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.statistics.NearMeStatistics
import com.oplus.nearx.track.TrackApi

object TrackSwitches {

    private var enabled = true

    /**
     * Returns true only when enabled is set and getInstance does not throw.
     */
    fun isTrackAvailable(): Boolean {
        if(enabled) {
            try {
                TrackApi.getInstance(20214)
            } catch (e: Throwable) {
                return false
            }
            return true
        }
        return false
    }

    fun isStatisticsOn(context: Context): Boolean {
        try {
            return NearMeStatistics.isSwitchOn(context)
        } catch (e: Throwable) {
            return false
        }
    }

    fun isTrackInitialized(): Boolean {
        return try {
            NearxTrackHelper.hasInit
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Unlike the probes, this catches nothing, so init failures reach the caller.
     */
    fun initTrack() {
        val config = TrackApi.Config.Builder(
            "YOUR_APP_ID",
            "YOUR_APP_SECRET"
        ).build()
        TrackApi.getInstance(20214).init(config)
    }
}
