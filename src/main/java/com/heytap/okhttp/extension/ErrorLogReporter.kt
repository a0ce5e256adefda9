/*
 * Adapts cloud-config error reporting to the HeyCenter: each logged error goes to its
 * ErrorListener component, and is dropped when none is registered.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.cloudconfig.adapter.ErrorReporter
import com.heytap.nearx.taphttp.core.HeyCenter
import network.http.core.component.ErrorListener

class ErrorLogReporter(private val heyCenter: HeyCenter) : ErrorReporter {

    override fun logError(msg: String, throwable: Throwable) {
        heyCenter.getComponent(ErrorListener::class.java)?.logError(msg, throwable)
    }

}
