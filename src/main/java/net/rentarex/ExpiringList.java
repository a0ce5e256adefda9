/*
 * Pairs a nullable list with an expired flag, both set directly by callers.
 */
package net.rentarex;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExpiringList<T> {
    // List
    public @Nullable List<? extends T> items;
    // 是否已过期
    public boolean expired;

    @Override
    public @NotNull String toString() {
        // A null list prints as size 0, with Locale.US fixing number formatting.
        return String.format(Locale.US, "size:%d, expired:%b", items != null ? items.size() : 0, expired);
    }
}
