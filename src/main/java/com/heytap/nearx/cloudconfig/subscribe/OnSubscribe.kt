/*
 * The hook an Observable runs for each new subscriber.
 */
package com.heytap.nearx.cloudconfig.subscribe

interface OnSubscribe<T> {
    fun subscribe(subscriber: (T?) -> Unit)
}
