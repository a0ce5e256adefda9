/*
 * Installs itself as the process-wide default uncaught exception handler and turns each crash into
 * stored reports before passing the crash on to the handler that was installed earlier. On a crash
 * it copies the registered callbacks and runs collection, merging and saving on a single worker
 * thread. The crashing thread blocks until that work finishes. Stored reports are later read back
 * in batches and passed to the event filter: first five seconds after creation, and again straight
 * after every fifth crash.
 */
package com.heytap.nearx.crash.core;

import android.os.Handler;
import android.os.Looper;

import com.heytap.nearx.crash.CrashCallback;
import com.heytap.nearx.crash.EventFilter;
import com.heytap.nearx.crash.core.store.CrashReport;
import com.heytap.nearx.crash.core.store.ReportStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 核心类
 * 基于 {@link Thread.UncaughtExceptionHandler} 中间接口来捕获异常事件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 单例
     */
    private static volatile CrashHandler instance;

    /**
     * 事件过滤器
     */
    private final EventFilter filter = new DelegatingFilter();

    /**
     * 回调集合
     */
    private Set<CrashCallback> callbacks = new HashSet<>();

    /**
     * 单线程
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * UI处理器
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Counts crashes since the last immediate collection; it is only touched inside the task run
     * on the single executor thread, so it needs no lock.
     */
    private int crashCount = 0;

    /**
     * 原默认异常处理器
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * 私有化构造函数
     */
    private CrashHandler() {
        // Field initializers run before this body, so defaultHandler already holds the previous
        // handler rather than this one; reversing that order would make uncaughtException call
        // itself.
        Thread.setDefaultUncaughtExceptionHandler(this);
        // 5s 后收集并上报未上报的事件
        postCollect(5000);
    }

    /**
     * DCL
     */
    public static CrashHandler getInstance() {
        // instance is volatile so the unlocked check cannot see a partly built object; only the
        // first caller constructs the handler and installs it.
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    private void postCollect(final long delayMillis) {
        // The delay runs on the main looper, then the reading moves onto the executor, the same
        // thread that saves reports, so reads and saves never overlap.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ReportStore.ReportIterator iterator = ReportStore.getInstance().iterator();
                        while (iterator.hasNext()) {
                            List<CrashReport> records = iterator.nextBatch();
                            for (CrashReport record : records) {
                                filter.accept(record);
                            }
                            // The batch is removed once each of its records has gone through the
                            // filter, whatever accept returned.
                            iterator.remove();
                        }
                    }
                });
            }
        }, delayMillis);
    }



    /**
     * UncaughtException Handler
     */
    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // 当前线程阻塞直到执行完毕
        final Set<CrashCallback> snapshot;
        // Copies under the lock used by register, so a callback added during a crash cannot
        // disturb the loop below.
        synchronized (this) {
            snapshot = new HashSet<>(callbacks);
        }
        // 线程阻塞依赖 FutureTask.get
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<CrashRecord> events = new ArrayList<>();
                for (CrashCallback callback : snapshot) {
                    events.add(callback.collect());
                }
                List<CrashReport> records = new RecordMerger(events).merge(t, e);
                // 保存
                ReportStore.getInstance().save(records);
                // 累计5次异常后立即上报
                if (++crashCount >= 5) {
                    // Example: with crashCount at 4 the increment gives 5, the count resets to 0
                    // and a collection is posted with no delay.
                    crashCount = 0;
                    postCollect(0);
                }
                return true;
            }
        });
        // 线程池执行任务
        executor.execute(task);
        try {
            // Blocks until saving finishes; an interrupt or a failure inside the task is
            // swallowed, and the finally block still forwards the crash.
            task.get();
        } catch (Exception ignored) {
        } finally {
            // Null when no handler existed before this one; then nothing further runs for the
            // crash.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * 注册 {@link CrashCallback}
     */
    public void register(CrashCallback callback) {
        // uncaughtException copies the set under the same lock.
        synchronized (this) {
            callbacks.add(callback);
        }
    }
}
