/*
 * Creates loaders that each wrap a caller-supplied function producing a list: a keyed cached
 * query, a fallback query and a conditional request, plus direct access to the key-value store
 * underneath.
 */
package app.cache;

import kotlin.jvm.functions.Function0;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CacheFactory<T> {

   @NotNull
   CachedQuery<T> query(@NotNull Function0<? extends List<? extends T>> queryAction);

   @NotNull
   CacheCore<T> cache();

   @NotNull
   FallbackQuery<T> fallbackQuery(@NotNull Function0<? extends List<? extends T>> queryAction);

   @NotNull
   CachedRequest<T> request(@NotNull Function0<? extends List<? extends T>> requestAction);

}
