/*
 * Stores and retrieves lists of items by string key, with removal and presence checks.
 */
package app.cache;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CacheCore<T> {
   void put(@NotNull String key, @NotNull List<? extends T> data);

   @NotNull
   List<T> get(@NotNull String key);

   void remove(@NotNull String key);

   boolean contains(@NotNull String key);
}
