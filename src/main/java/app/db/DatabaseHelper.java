/*
 * Wraps a SQLite database for entity classes. The constructor registers the configured table
 * classes with a DefaultSchemaParser and builds a framework open helper, whose SchemaCallback asks
 * that same parser for create and upgrade SQL. Reads go through queryList and queryContentValues,
 * which hand the readable database to DbOperations. Writes go through runInTransaction, which
 * passes the caller's block a DbOperator bound to the writable database. All paths share the
 * parser and the open helper.
 */
package app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import app.db.query.QueryParam;
import app.db.schema.DefaultSchemaParser;
import app.db.schema.SchemaParser;
import app.device.ids.DeviceIdHelper;

import c.g;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseHelper implements InsertOptions {

  static {
    // Runs once at class initialization, before any helper exists; INSTANCE is already set by
    // ExecutorFactory's own static initializer.
    ExecutorFactory initializer = ExecutorFactory.INSTANCE;
    if (initializer == null) {
      f.j("initializer");
      throw null;
    }
    // The lazy executor holder is built but not kept.
    new g<>(initializer, null, 2);
  }

  /**
   * Shared by SchemaCallback and every DbOperator; tables must be registered in it before the
   * database is first opened.
   */
  public final SchemaParser parser;
  @NotNull public final SupportSQLiteOpenHelper helper;
  /**
   * Public and reassignable, so the query methods re-check it for null through requireConfig.
   */
  public DatabaseConfig config;

  public DatabaseHelper(@NotNull Context context,
      @NotNull DatabaseConfig config) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.config = config;
    parser = new DefaultSchemaParser();
    // An Activity is replaced by its application context, so the open helper keeps the application
    // context rather than the Activity.
    Context helperContext =
        context instanceof Activity
            ? ((Activity) context).getApplicationContext()
            : context;

    DefaultSchemaParser defaultParser = (DefaultSchemaParser) parser;
    // Must come before the first open, because onCreate and onUpgrade read their SQL from this
    // parser.
    defaultParser.registerTables(this.config.tables);
    FrameworkSQLiteOpenHelperFactory factory = new FrameworkSQLiteOpenHelperFactory();
    Objects.requireNonNull(this.config);
    // No database is opened here; the framework helper opens it on the first getWritableDatabase
    // or getReadableDatabase call, and SchemaCallback runs then.
    SupportSQLiteOpenHelper.Configuration dbConfiguration =
        SupportSQLiteOpenHelper.Configuration.builder(helperContext)
            .name(this.config.dbName)
            .callback(new SchemaCallback(this.config.dbVersion))
            .build();

    SupportSQLiteOpenHelper dbHelper = factory.create(dbConfiguration);
    f.b(dbHelper, "factory.create(\n        \u2026       .build()\n        )");
    this.helper = dbHelper;
  }

  /**
   * Throws NullPointerException when config is null; the query methods call it before their try
   * blocks, so that exception reaches the caller.
   */
  public final void requireConfig() {
    Objects.requireNonNull(config);
  }

  /**
   * The block runs only when a writable database was obtained, and only a true result leads to
   * setTransactionSuccessful; exceptions from opening or from the block are caught and not
   * rethrown.
   */
  public void runInTransaction(@NotNull TransactionBlock block) {
    SupportSQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
      if (db != null) {
        db.beginTransaction();
        if (block.run(new DbOperator(db, parser))) {
          db.setTransactionSuccessful();
        }
      }
    } catch (Exception exception) {
      // Only the log arguments are checked; nothing is written.
      String tag = "TLog";
      if (tag == null) {
        f.j("tag");
        throw null;
      }
      String message = "";
      if (message == null) {
        f.j("msg");
        throw null;
      }
    } finally {
      // db stays null when getWritableDatabase throws, so no end is attempted for a transaction
      // that never began.
      if (db != null) {
        DeviceIdHelper.endTransactionSafely(db);
      }
    }
  }

  /**
   * Returns null when opening or querying throws; a null config throws instead, since
   * requireConfig runs outside the try.
   */
  @Nullable
  public <T> List<T> queryList(@NotNull QueryParam queryParam, @NotNull Class<T> clazz) {
    this.requireConfig();
    try {
      SupportSQLiteDatabase db = helper.getReadableDatabase();
      SchemaParser schemaParser = parser;
      f.b(db, "db");
      return DbOperations.queryEntities(schemaParser, clazz, db, queryParam);
    } catch (Exception exception) {
      String tag = "TLog";
      if (tag == null) {
        f.j("tag");
        throw null;
      }
      String message = "";
      if (message == null) {
        f.j("msg");
        throw null;
      }
    }


    return null;
  }

  /**
   * Same path as queryList, but rows come back as ContentValues instead of instances of clazz;
   * null again signals failure.
   */
  @Nullable
  public List<ContentValues> queryContentValues(@NotNull QueryParam queryParam, @NotNull Class<?> clazz) {
    if (queryParam == null) {
      f.j("queryParam");
      throw null;
    }
    this.requireConfig();
    try {
      SupportSQLiteDatabase db = helper.getReadableDatabase();
      SchemaParser schemaParser = parser;
      f.b(db, "db");
      return DbOperations.queryContentValues(schemaParser, clazz, db, queryParam);
    } catch (Exception exception) {
      String tag = "TLog";
      if (tag == null) {
        f.j("tag");
        throw null;
      }
      String message = "";
      if (message == null) {
        f.j("msg");
        throw null;
      }
    }


    return null;
  }

  /**
   * Inner class given to TransactionBlock.run; it writes to the database the transaction was begun
   * on, so its changes belong to that transaction.
   */
  public final class DbOperator implements InsertOptions {

    public final SupportSQLiteDatabase database;
    public final SchemaParser parser;


    public DbOperator(@NotNull SupportSQLiteDatabase database,
        @NotNull SchemaParser parser) {
      if (parser == null) {
        f.j("mParser");
        throw null;
      }
      this.database = database;
      this.parser = parser;
    }

    public int deleteRows(@Nullable String where, @NotNull Class<?> clazz) {
      SchemaParser parser = this.parser;
      SupportSQLiteDatabase db = this.database;

      if (parser == null) {
        f.j("parser");
        throw null;
      }
      if (db == null) {
        f.j("db");
        throw null;
      }
      // A class with no table name yields 0 without touching the database; a null where deletes
      // every row, and no arguments are bound, so values must be written into where.
      String tableName = parser.getTableName(clazz);
      return
          TextUtils.isEmpty(tableName)
              ? 0
              : db.delete(tableName, where, null);
    }

    @Nullable
    public Long[] insertAll(@NotNull List<?> entityList, @NotNull InsertOptions.ConflictType conflictType) {
      if (entityList == null) {
        f.j("entityList");
        throw null;
      }
      return DbOperations.insertEntities(parser, database, entityList, conflictType);
    }

    /**
     * Returns the number of updated rows, or 0 when the class has no table or the update failed.
     */
    public int updateRows(@NotNull ContentValues values, @Nullable String where, @NotNull Class<?> clazz) {
      SchemaParser parser = this.parser;
      if (parser != null) {
        SupportSQLiteDatabase db = this.database;
        // On a constraint conflict, the conflicting row is replaced instead of the update failing.
        int updateStrategy = SQLiteDatabase.CONFLICT_REPLACE;
        if (db == null) {
          f.j("db");
          throw null;
        } else {
          String tableName = parser.getTableName(clazz);
          if (!TextUtils.isEmpty(tableName)) {
            try {
              // Any exception is caught and reported as 0 rows, the same result as an unknown
              // class.
              return db.update(tableName, updateStrategy, values, where, null);
            } catch (Exception exception) {
              String tag = "TLog";
              if (tag == null) {
                f.j("tag");
                throw null;
              }
              String message = "";
              if (message == null) {
                f.j("msg");
                throw null;
              }
            }
          }
          return 0;
        }
      } else {
        f.j("parser");
        throw null;
      }
    }
  }

  /**
   * A non-static inner class, so its callbacks read the enclosing helper's parser.
   */
  public final class SchemaCallback extends SupportSQLiteOpenHelper.Callback {

    @Override
    public void onCreate(@NotNull SupportSQLiteDatabase db) {
      if (db == null) {
        f.j("db");
        throw null;
      }
      String[] createSql = parser.getCreateTableSql();
      if (createSql != null) {
        String[] statements = createSql;
        int count = createSql.length;

        for (int i = 0; i < count; ++i) {
          String ddl = statements[i];

          // Each statement has its own try, so one failing statement does not stop the ones after
          // it.
          try {
            db.execSQL(ddl);
          } catch (Exception exception) {
            String tag = "TLog";
            if (tag == null) {
              f.j("tag");
              throw null;
            }

            String info = "";
            if (info == null) {
              f.j("msg");
              throw null;
            }
          }
        }
      }

      // Runs only after every create-table statement has been tried, so these statements can refer
      // to those tables.
      String[] updated = parser.getExtraCreateSql();
      if (updated != null) {
        String[] extraStatements = updated;
        int extraCount = updated.length;

        for (int j = 0; j < extraCount; ++j) {
          String upgradable = extraStatements[j];

          try {
            db.execSQL(upgradable);
          } catch (Exception non) {
            String tag = "TLog";
            if (tag == null) {
              f.j("tag");
              throw null;
            }

            String info = "";
            if (info == null) {
              f.j("msg");
              throw null;
            }
          }
        }
      }

    }

    @Override
    public void onUpgrade(@NotNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
      if (db == null) {
        f.j("db");
        throw null;
      }
      // Only oldVersion picks the SQL: going from 1 to 3 runs whatever getUpgradeSql(1) returns,
      // and newVersion is never passed on.
      if (oldVersion < newVersion) {
        String[] upgradeSql = parser.getUpgradeSql(oldVersion);
        if (upgradeSql != null) {
          String[] statements = upgradeSql;
          int count = upgradeSql.length;

          for (int i = 0; i < count; ++i) {
            String sql = statements[i];

            try {
              db.execSQL(sql);
            } catch (Exception ignored) {
              String tag = "TLog";
              if (tag == null) {
                f.j("tag");
                throw null;
              }

              String info = "";
              if (info == null) {
                f.j("msg");
                throw null;
              }
            }
          }
        }
      }
    }

    /**
     * version comes from config.dbVersion; the framework compares it with the version stored in
     * the file to choose between onCreate and onUpgrade.
     */
    public SchemaCallback(int version) {
      super(version);
    }
  }
}
