/*
 * Loadable that also takes a cache key and a Boolean condition, each setter returning a
 * CachedRequest so calls can chain.
 */
package app.cache;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface CachedRequest<T> extends Loadable<T> {
   @NotNull
   CachedRequest<T> withCondition(@NotNull Function0<Boolean> condition);

   @NotNull
   CachedRequest<T> withKey(@NotNull String key);
}
