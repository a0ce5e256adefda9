package app.db;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class DatabaseConfig {

  @NotNull public final String dbName;

  @NotNull public final Class<?>[] tables;

  public final int dbVersion;

  /**
   * dbName must be non-null; tables is stored as given without a copy.
   */
  public DatabaseConfig(@NotNull String dbName, int dbVersion,
       @NotNull Class<?>[] tables) {
    Intrinsics.checkNotNullParameter(dbName, "dbName");
    this.dbName = dbName;
    this.tables = tables;
    this.dbVersion = dbVersion;
  }
}
