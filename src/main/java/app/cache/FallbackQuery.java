/*
 * Keyed loader whose get receives the cache key as an argument.
 */
package app.cache;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface FallbackQuery<T> {
   @NotNull
   FallbackQuery<T> withKey(@NotNull String key);

   @NotNull
   List<T> get(@NotNull String key);
}
