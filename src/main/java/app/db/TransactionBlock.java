package app.db;

import org.jetbrains.annotations.NotNull;

public interface TransactionBlock {

  /**
   * @param operator database access inside the transaction
   * @return true to mark the transaction successful
   */
  boolean run(@NotNull InsertOptions operator);
}
