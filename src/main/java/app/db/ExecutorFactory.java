/*
 * Supplies a new single-thread ExecutorService on each invoke call; INSTANCE is the shared
 * supplier that DatabaseHelper's static initializer uses.
 */
package app.db;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazy initializer of the single-thread executor in {@link DatabaseHelper}.
 */
public final class ExecutorFactory extends Lambda<ExecutorService> implements Function0<ExecutorService> {

  public final static ExecutorFactory INSTANCE = new ExecutorFactory();

  @Override
  public ExecutorService invoke() {
    return Executors.newSingleThreadExecutor();
  }

  public ExecutorFactory() {
    // Arity 0 matches Function0.
    super(0);
  }
}
