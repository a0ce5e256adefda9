/*
 * A small push stream. subscribe adds an Observer to a copy-on-write list and runs the OnSubscribe
 * hook with it. dispatchValue and dispatchError then push to every registered observer. Each
 * returned Disposable removes its observer and fires onUnsubscribe once the list is empty. map,
 * observeOn and subscribeOn build a new Observable whose hook subscribes to this one and forwards
 * values, either transformed or sent through a Scheduler; emptying that derived stream clears this
 * one.
 */
package com.heytap.nearx.cloudconfig.subscribe

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmOverloads

class Observable<T> private constructor(
    private val onSubscribe: OnSubscribe<T?>,
    private val onUnsubscribe: (() -> Unit)?
) {

    /**
     * Copy-on-write, so dispatch iterates a snapshot and observers may dispose during delivery.
     */
    private val observers: MutableList<Observer<T?>> = ArrayList<Observer<T?>>().let {
        CopyOnWriteArrayList(it)
    }

    private var scheduler: Scheduler? = null

    fun subscribe(subscriber: Observer<T?>, propagate: Boolean = false): Disposable {
        if (!observers.contains(subscriber)) {
            observers.add(subscriber)
        }
        try {
            // The hook runs on every call, even for an observer already listed; an exception here
            // goes to all observers through dispatchError.
            onSubscribe.subscribe(subscriber)
        } catch (e: Exception) {
            dispatchError(e)
        }
        val disposable = object : Disposable {
            override fun dispose() {
                synchronized(observers) {
                    val index = observers.indexOf(subscriber)
                    if (index >= 0) {
                        observers.remove(subscriber)
                    }
                }
                // Checked after every dispose, so a repeated dispose on an empty list runs
                // onUnsubscribe again.
                if (observers.isEmpty()) {
                    onUnsubscribe?.invoke()
                }
            }
        }

        // A callback observer disposes itself after its first event; any other observer is detached at once.
        if (propagate) {
            if (subscriber is CallbackObserver<*>) {
                subscriber.setDisposable(disposable)
            } else {
                disposable.dispose()
            }
        }

        return disposable
    }

    /**
     * propagate stays false, so the CallbackObserver gets no Disposable and stays subscribed until
     * disposed or cleared.
     */
    fun subscribe(subscriber: (T?) -> Unit): Disposable =
        subscribe(CallbackObserver<T?>(subscriber, null))

    fun subscribe(subscriber: (T?) -> Unit, onError: ((Throwable) -> Unit)?): Disposable =
        subscribe(CallbackObserver<T?>(subscriber, onError))

    fun observeOn(scheduler: Scheduler): Observable<T> {
        // A second call on the same instance throws IllegalArgumentException.
        require(this.scheduler == null) { "you already had set target scheduler for subscriber!!" }
        this.scheduler = scheduler
        // Errors reach downstream only when its subscriber is an ErrorHandler, such as an
        // Observer; plain lambdas drop them.
        return Observable.create(object : OnSubscribe<T?> {
            override fun subscribe(subscriber: (T?) -> Unit) {
                this@Observable.subscribe({
                    this@Observable.scheduler!!.dispatcher.dispatch(Runnable {
                        subscriber.emit(it)
                    })
                }, {
                    (subscriber as? ErrorHandler)?.onError(it)
                })
            }
        }) { clear() }
    }

    fun subscribeOn(scheduler: Scheduler): Observable<T> {
        return Observable.create(object : OnSubscribe<T?> {
            override fun subscribe(subscriber: (T?) -> Unit) {
                this@Observable.subscribe({
                    scheduler.dispatcher.dispatch(Runnable {
                        subscriber.emit(it)
                    })
                }, {
                    (subscriber as? ErrorHandler)?.onError(it)
                })
            }
        }) { clear() }.apply {
            // Only sets the new stream's scheduler field; the stream observeOn returns is unused,
            // and a later observeOn on the result fails the require.
            this@Observable.scheduler?.let {
                this.observeOn(it)
            }
        }
    }

    /**
     * A null from transformer is not emitted.
     */
    fun <R> map(transformer: (T?) -> R?): Observable<R> {
        return Observable.create(object : OnSubscribe<R?> {
            override fun subscribe(subscriber: (R?) -> Unit) {
                this@Observable.subscribe({o ->
                    subscriber.emit(transformer(o))
                }, {
                    (subscriber as? ErrorHandler)?.onError(it)
                })
            }
        })  { clear() }.apply {
            this@Observable.scheduler?.let {
                this.observeOn(it)
            }
        }
    }

    fun dispatchError(e: Throwable) {
        observers.forEach { it.onError(e) }
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatchValue(result: Any): Boolean {
        observers.forEach {
            it.emit(result as T)
        }
        // Counted after delivery: for example, one remaining observer gives true and none gives
        // false.
        return !observers.isEmpty()
    }

    fun clear() {
        observers.clear()
        // Runs even when the list was already empty.
        onUnsubscribe?.invoke()
    }

    companion object {

        @JvmOverloads
        fun <T> create(onSubscribe: OnSubscribe<T?>, onUnsubscribe: (() -> Unit)? = null): Observable<T> {
            return Observable(onSubscribe, onUnsubscribe)
        }

        // Only non-null values reach the subscriber.
        private fun <T> ((T) -> Unit)?.emit(value: T?) {
            if (value != null && this != null) {
                this.invoke(value)
            }
        }
    }
}
