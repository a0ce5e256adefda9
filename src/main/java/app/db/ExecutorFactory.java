package app.db;

import c.p.a.a;
import c.p.b.g;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazy initializer of the single-thread executor in {@link DatabaseHelper}.
 */
public final class ExecutorFactory extends g implements a<ExecutorService> {

  /**
   * Shared instance passed as the lazy initializer in DatabaseHelper's static block.
   */
  public final static ExecutorFactory INSTANCE = new ExecutorFactory();

  @Override
  public ExecutorService invoke() {
    // Each call makes a new single-thread executor, so tasks on one executor run in submission
    // order.
    return Executors.newSingleThreadExecutor();
  }

  public ExecutorFactory() {
    super(0);
  }
}
