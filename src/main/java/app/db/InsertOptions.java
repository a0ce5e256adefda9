package app.db;

public interface InsertOptions {

  /**
   * Insert data even if the conflict occurs {@link #TYPE_INSERT_REPLACE_ON_CONFLICT}
   * or ignore the insertion {@link #TYPE_INSERT_IGNORE_ON_CONFLICT}
   */
  enum ConflictType {
    /**
     * Constant order sets ordinal values; do not reorder if ordinals are stored.
     */
    TYPE_INSERT_IGNORE_ON_CONFLICT,
    TYPE_INSERT_REPLACE_ON_CONFLICT
  }
}
