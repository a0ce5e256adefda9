/*
 * Builds OkHttp event listeners that wrap the delegate factory's listener in an
 * HttpStatEventListener. The wrapper gets the HeyCenter's dispatcher and HttpStatHelper component,
 * or null for both when there is no HeyCenter. Instances are created only through wrapFactory.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

class HeyEventListenerFactory private constructor(
    val delegate: EventListener.Factory,
    private val heyCenter: HeyCenter?
) : EventListener.Factory {

    override fun create(call: Call): EventListener {
        val statHelper =
            heyCenter?.getComponent(HttpStatHelper::class.java)
        val delegateListener = delegate.create(call)
        return HttpStatEventListener(
            delegateListener,
            heyCenter?.dispatcher(),
            statHelper
        )
    }

    companion object {
        @JvmStatic
        fun wrapFactory(
            factory: EventListener.Factory,
            heyCenter: HeyCenter?
        ): EventListener.Factory {
            // An existing HeyEventListenerFactory is unwrapped first, so stat listeners never nest
            // and the new HeyCenter replaces the old one.
            return if (factory is HeyEventListenerFactory) {
                HeyEventListenerFactory(factory.delegate, heyCenter)
            } else {
                HeyEventListenerFactory(factory, heyCenter)
            }
        }
    }
}
