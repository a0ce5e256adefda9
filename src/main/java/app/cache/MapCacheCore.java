/*
 * Implements the key-value store as a thin view over the concurrent map owned by a
 * CacheFactoryImpl, so every instance built on the same factory shares the same entries. Reading
 * an absent key yields an empty list instead of null, and contains is how a caller tells a missing
 * key from a stored empty list.
 */
package app.cache;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class MapCacheCore<T> implements CacheCore<T> {
   public final CacheFactoryImpl cacheFactory;

   public void put(@NotNull String key, @NotNull List<? extends T> data) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(data, "data");
      // The map keeps the list reference itself, so later changes the caller makes to that list
      // appear in reads; a second put under the same key replaces the first.
      this.cacheFactory.cache.put(key, data);
   }

   @NotNull
   public List<T> get(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      List list = (List)this.cacheFactory.cache.get(key);
      // An empty list comes back both for a missing key and for a stored empty list.
      return list != null ? list : CollectionsKt.emptyList();
   }

   public void remove(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.cacheFactory.cache.remove(key);
   }

   public boolean contains(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return this.cacheFactory.cache.containsKey(key);
   }


   public MapCacheCore(CacheFactoryImpl cacheFactory) {
      this.cacheFactory = cacheFactory;
   }

}
