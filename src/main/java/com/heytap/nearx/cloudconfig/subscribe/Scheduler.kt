/*
 * Chooses where emitted values run: on the main looper, or on a shared five-thread pool for the io
 * instance.
 */
package com.heytap.nearx.cloudconfig.subscribe

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

class Scheduler private constructor(private val onMain: Boolean = false) {

    private val mainDispatcher: MainThreadDispatcher by lazy { MainThreadDispatcher() }

    val dispatcher: Dispatcher
        get() {
            // Each read builds a new ExecutorDispatcher, and all of them are backed by the one
            // shared pool.
            return if (onMain) mainDispatcher else ExecutorDispatcher(ioExecutor)
        }

    companion object {

        private val ioInstance = Scheduler(false)
        private val mainInstance = Scheduler(true)

        @JvmStatic
        val ioScheduler: Scheduler get() = ioInstance

        /**
         * Shared by io dispatchers and execute; tasks beyond five wait in the pool's queue.
         */
        private var ioExecutor = Executors.newFixedThreadPool(5)

        fun execute(task: Runnable) {
            ioExecutor.execute(task)
        }
    }

    class MainThreadDispatcher : Dispatcher {
        private val handler = Handler(Looper.getMainLooper())

        override fun dispatch(action: Runnable) {
            // On the main thread the action runs before dispatch returns; elsewhere it is posted
            // and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run()
            } else {
                handler.post { action.run() }
            }
        }
    }

    interface Dispatcher {
        fun dispatch(action: Runnable)
    }

    class ExecutorDispatcher(private val executor: Executor) : Dispatcher {
        override fun dispatch(action: Runnable) {
            executor.execute(action)
        }
    }

}
