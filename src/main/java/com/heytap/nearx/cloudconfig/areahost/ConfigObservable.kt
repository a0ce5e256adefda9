/*
 * Provides a query observable that also listens to the config state of one config code and re-runs
 * its query whenever that state calls for an event. Calling query registers the object as an
 * observer and returns the subject, moved onto the io scheduler and mapped so that each emission
 * runs the inherited entity query. Events reach the subject in two ways: the subscribe block
 * checks the current state, and onStateChanged handles later changes. The fired flag lets the
 * first-time cases fire only until some event has been emitted. Disposing the subject removes the
 * observer again.
 */
package com.heytap.nearx.cloudconfig.areahost

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.isFailed
import com.heytap.nearx.cloudconfig.bean.isLocalReady
import com.heytap.nearx.cloudconfig.bean.isNetReady
import com.heytap.nearx.cloudconfig.observable.ConfigStateListener
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.ObservableOnSubscribe
import com.heytap.nearx.cloudconfig.observable.scheduler.Schedulers
import java.util.concurrent.atomic.AtomicBoolean

class ConfigObservable<T>(
        cloudConfig: CloudConfig,
        configCode: String
) : QueryObservable<T>(cloudConfig, configCode), ConfigStateListener, (Int) -> Unit {
    /**
     * Kept as its own property because the parent's cloudConfig is private.
     */
    private val cloudConfig = cloudConfig
    /**
     * Supplies the current state, the describe text for logs, and the place where this object
     * registers as an observer.
     */
    private val configState = cloudConfig.configState(configCode)
    /**
     * Set by every dispatchEvent and never cleared, so once anything has fired, onStateChanged
     * ignores local-ready and failed states.
     */
    private val fired = AtomicBoolean()

    /**
     * The subscribe block lets a late subscriber get an event right away when the config is
     * already usable; the trailing block runs on dispose.
     */
    private val subject = Observable.create(
            ObservableOnSubscribe<String> {
                val initState = configState.state()
                when {
                    // Once the config is initialized, only a local-ready or failed state fires
                    // here; the net-ready branch below is reached only before initialization.
                    cloudConfig.isInitialized() -> {
                        if (initState.isLocalReady() || initState.isFailed()) {
                            dispatchEvent("onConfigSubscribed, fireEvent user local" + "Result " + configState.describe())
                        }
                    }
                    initState.isNetReady() || initState.isFailed() -> dispatchEvent("onConfigSubscribed, fireEvent" + " with netResult $initState")
                    else -> {
                        cloudConfig.logger().debug(getTag(), "onConfigSubscribed, wait for Init ...")
                    }
                }
            }
    ) {
        configState.removeObserver(this)
        cloudConfig.logger().debug(getTag(), "onDisposed, unregister current observable ... ")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> query(queryParams: QueryParams, adapter: ResultAdapter): R? {
        // Registers before the stream is returned, so state changes that arrive during
        // subscription still reach onStateChanged.
        configState.addObserver(this)
        // Each emitted config code re-runs queryEntities on an io thread; a null result is sent to
        // the subject as an error and maps to null.
        return subject.observeOn(Schedulers.io()).map {
            super.queryEntities<R>(queryParams, adapter) ?: run {
                onError(IllegalStateException("未匹配到符合条件的数据"))
                null
            }
        } as R?
    }

    override fun onError(e: Throwable) {
        subject.onError(e)
    }

    /**
     * Emits the config code first and marks fired afterwards, so a concurrent first-time check may
     * still see fired as false.
     */
    private fun dispatchEvent(info: String) {
        subject.onNext(configCode)
        fired.set(true)
        cloudConfig.logger().debug(getTag(), info)
    }

    /**
     * Lets the object be registered as a plain (Int) -> Unit state callback.
     */
    override fun invoke(state: Int) {
        onStateChanged(state)
    }

    fun onStateChanged(state: Int) {
        when {
            // Net-ready and updated states fire on every change, whether or not an event has fired
            // before.
            state.isNetReady() || configState.isUpdated(state) -> {
                dispatchEvent("onConfigChanged, fireEvent with state: " + configState.describe() + "...")
            }
            // Before any event has fired, a local-ready state fires only when the config is not
            // network-first, and a failed state always fires.
            cloudConfig.isInitialized() && !fired.get() -> {
                when {
                    state.isLocalReady() && !cloudConfig.isNetworkFirst() -> {
                        dispatchEvent("onConfigLoaded, " + "fireEvent for first time, state: " + configState.describe())
                    }
                    state.isFailed() -> dispatchEvent("onConfigFailed, fireEvent for" + " first time, state: " + configState.describe(true))
                    else -> cloudConfig.logger().debug(getTag(), "onConfigStateChanged, " + " need not fireEvent, state: ${configState.describe()}")
                }
            }
            else -> cloudConfig.logger().debug(getTag(), "onConfigStateChanged, " + " needn't fireEvent, state: ${configState.describe()}")
        }
    }

}
