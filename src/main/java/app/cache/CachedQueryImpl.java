/*
 * Loads a list through a supplied function and, once a non-empty key has been set with withKey,
 * serves later calls from the cache instead. The key starts empty, so until withKey is called
 * every get runs the function and nothing is stored. withKey changes this instance and returns it,
 * which allows chained setup before get.
 */
package app.cache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

public final class CachedQueryImpl<T> implements CachedQuery<T> {
   public final Function0<List<T>> queryAction;
   public final CacheCore<T> cacheCore;
   @NotNull
   public String key;

   @NotNull
   public CachedQuery<T> withKey(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.key = key;
      return this;
   }


   @NotNull
   public List<T> get() {
      List<T> data;
      // Example: with key "users" and no entry, the first get invokes the function; if it returns
      // [a, b] that list is stored, and a second get returns it without invoking the function
      // again.
      if (this.hasKey() && this.cacheCore.contains(this.key)) {
         data = this.cacheCore.get(this.key);
      } else {
         data = this.queryAction.invoke();
         // Empty results are not stored, so a key whose function keeps returning nothing reruns
         // the function on every get.
         if (this.hasKey() && !data.isEmpty()) {
            this.cacheCore.put(this.key, data);
         }
      }

      return data;
   }

   public void invalidate() {
   }

   public final boolean hasKey() {
      // Only the empty string means no key; any other string, even whitespace, counts as a key.
      return this.key.length() > 0;
   }


   public CachedQueryImpl(@NotNull CacheCore<T> cacheCore, @NotNull Function0<? extends List<? extends T>> queryAction, @NotNull ExecutorService executor) {
      Intrinsics.checkNotNullParameter(cacheCore, "cacheCore");
      Intrinsics.checkNotNullParameter(queryAction, "queryAction");
      Intrinsics.checkNotNullParameter(executor, "executor");
      this.cacheCore = cacheCore;
      this.queryAction = (Function0)queryAction;
      this.key = "";
   }

}
