/*
 * Returns the cached list for a key, or on a miss runs the supplied request function, stores a
 * non-empty result and then reads the key back from the cache. Storage goes through a CacheCore,
 * which from CacheFactoryImpl is the map shared across that factory. get works from its argument
 * key, while withKey sets the key field and returns this instance.
 */
package app.cache;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

public final class FallbackQueryImpl<T> implements FallbackQuery<T> {
   public final Function0<List<T>> requestAction;
   public final CacheCore<T> cacheCore;
   @NotNull
   public String key;


   @NotNull
   public FallbackQuery<T> withKey(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.key = key;
      return this;
   }

   @NotNull
   public List<T> get(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      List<T> result;
      // with an empty key nothing is loaded; the request runs only on a cache miss
      if (key.length() > 0 && this.cacheCore.contains(key)) {
         result = this.cacheCore.get(key);
      } else if (key.length() > 0 && !this.cacheCore.contains(key)) {
         List<T> list = this.requestAction.invoke();
         // A null or empty list from the request leaves the cache untouched.
         if (list != null && !list.isEmpty()) {
            this.cacheCore.put(key, list);
         }

         // Reading back instead of returning list means a null or empty result yields whatever the
         // cache holds for the key; with MapCacheCore that is an empty list. Example: the request
         // returns [] for "items", nothing is stored, and get returns an empty list.
         result = this.cacheCore.get(key);
      } else {
         // Reached only for an empty key, since the first two branches cover both outcomes of
         // contains for any non-empty key.
         result = CollectionsKt.emptyList();
      }

      return result;
   }


   public FallbackQueryImpl(@NotNull CacheCore<T> cacheCore, @NotNull Function0<? extends List<? extends T>> requestAction, @NotNull ExecutorService executor) {
      Intrinsics.checkNotNullParameter(cacheCore, "cacheCore");
      Intrinsics.checkNotNullParameter(requestAction, "requestAction");
      Intrinsics.checkNotNullParameter(executor, "executor");
      this.cacheCore = cacheCore;
      this.requestAction = (Function0)requestAction;
      this.key = "";
   }
}
