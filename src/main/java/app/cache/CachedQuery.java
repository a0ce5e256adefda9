/*
 * Loadable whose cache key can be set before loading.
 */
package app.cache;

import org.jetbrains.annotations.NotNull;

public interface CachedQuery<T> extends Loadable<T> {
   @NotNull
   CachedQuery<T> withKey(@NotNull String key);
}
