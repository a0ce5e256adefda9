/*
 * Adapts a value callback and an optional error callback into an Observer; once it is given a
 * Disposable, it detaches itself after its first value or error.
 */
package com.heytap.nearx.cloudconfig.subscribe

class CallbackObserver<T>(private val subscriber: (T?) -> Unit, private val error: ((Throwable) -> Unit)?):
    Observer<T?> {
    private var disposable: Disposable? = null

    fun setDisposable(disposable: Disposable) {
        this.disposable = disposable
    }

    override fun onError(e: Throwable) {
        error?.invoke(e)
        disposable?.dispose()
    }

    override fun invoke(element: T?) {
        subscriber(element)
        disposable?.dispose()
    }
}
