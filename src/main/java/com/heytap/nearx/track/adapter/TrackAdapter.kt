package com.heytap.nearx.track.adapter

import android.content.Context
import app.cache.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback

/**
 * Collects the event parameters and reports them through one of the tracking channels.
 */
abstract class TrackAdapter {

    /**
     * Insertion order is not guaranteed to be kept by every channel; a repeated key overwrites the
     * earlier value.
     */
    private val params = mutableMapOf<String, String>()

    /**
     * A null value is dropped rather than stored, so the key stays absent (or keeps its previous
     * value). Returns this for chaining.
     */
    fun put(key: String, value: String?): TrackAdapter {
        if(value != null) {
            params[key] = value
        }
        return this
    }

    /**
     * Returns the live backing map, not a copy; later put calls show through to anyone holding it.
     */
    fun getParams(): Map<String, String> {
        return params
    }

    abstract fun track2(appId: Int, categoryId: String, eventId: String)

    companion object Factory {
        /**
         * Create adapter policy.
         *
         * 1. If a [StatisticCallback] is given, the event is forwarded to it by [CallbackTrackAdapter].
         *
         * 2. If the [TrackApi] instance can be obtained, the adapter [ApiTrackAdapter] is used.
         *
         * 3. If the host app has initialized Track, the data is forwarded to the [TrackEventAdapter] adapter.
         *
         * 4. If the statistics switch is on, the statistics adapter [StatisticsTrackAdapter] is used.
         *
         * 5. Otherwise nothing is reported and the [NoopTrackAdapter] is used.
         *
         * Priority: [StatisticCallback] > [ApiTrackAdapter] > [TrackEventAdapter] > [StatisticsTrackAdapter] > [NoopTrackAdapter]
         *
         */
        fun create(context: Context, callback: StatisticCallback?, logger: Logger): TrackAdapter {
            // Order of checks sets the priority: a caller callback wins even when every SDK is
            // available.
            return if(callback != null) {
                CallbackTrackAdapter(context, callback, logger)
            } else if (TrackSwitches.isTrackAvailable()) {
                ApiTrackAdapter(logger)
            } else if(TrackSwitches.isTrackInitialized()) {
                TrackEventAdapter(logger)
            } else if (TrackSwitches.isStatisticsOn(context)) {
                StatisticsTrackAdapter(context, logger)
            } else {
                NoopTrackAdapter()
            }
        }
    }
}
