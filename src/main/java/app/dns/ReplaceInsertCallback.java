/*
 * Wraps a list of rows as a transaction block that inserts them all through the database helper,
 * replacing existing rows on conflict.
 */
package app.dns;

import app.core.data.db.DatabaseManager;
import app.db.InsertOptions;
import app.db.TransactionBlock;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ReplaceInsertCallback implements TransactionBlock {
    public final List items;

    @Override
    public boolean run(@NotNull final InsertOptions insertOptions) {
        // The cast below throws ClassCastException for any InsertOptions that is not a
        // DatabaseManager.DatabaseHelper.
        Intrinsics.checkNotNullParameter(insertOptions, "db");
        ((DatabaseManager.DatabaseHelper) insertOptions).insertAll(this.items, InsertOptions.ConflictType.TYPE_INSERT_REPLACE_ON_CONFLICT);
        return true;
    }

    public ReplaceInsertCallback(final List items) {
        this.items = items;
    }
}
