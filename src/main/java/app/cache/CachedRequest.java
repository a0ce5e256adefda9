package app.cache;

import c.p.a.a;

import org.jetbrains.annotations.NotNull;

/**
 * Keyed loader that can also take a Boolean condition.
 */
public interface CachedRequest<T> extends Loadable<T> {
   @NotNull
   CachedRequest<T> withCondition(@NotNull a<Boolean> condition);

   @NotNull
   CachedRequest<T> withKey(@NotNull String key);
}
