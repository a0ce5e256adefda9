/*
 * Holds one concurrent map of keyed lists and hands out query, fallback-query, request and
 * raw-cache objects that all read and write it. Every factory method builds a fresh MapCacheCore
 * that points back at this instance, so any two loaders from the same factory see each other's
 * entries under equal keys. The executor given at construction is passed on to each loader.
 */
package app.cache;

import kotlin.jvm.functions.Function0;
import c.p.b.e_2;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

public final class CacheFactoryImpl<T> implements CacheFactory<T> {
   public static final Companion Companion = new Companion(null);

   /**
    * Backing store for every MapCacheCore built here; as a ConcurrentHashMap it accepts concurrent
    * access and rejects null keys and values.
    */
   public final ConcurrentHashMap<String, List<T>> cache = new ConcurrentHashMap();
   @NotNull
   public final ExecutorService executor;

   @NotNull
   public CachedQuery<T> query(@NotNull Function0<? extends List<? extends T>> queryAction) {
      Intrinsics.checkNotNullParameter(queryAction, "queryAction");
      // The MapCacheCore is new per call but only references this factory, so creating many
      // loaders adds no separate storage.
      return (CachedQuery)(new CachedQueryImpl((CacheCore)(new MapCacheCore(this)), queryAction, this.executor));
   }

   @NotNull
   public FallbackQuery<T> fallbackQuery(@NotNull Function0<? extends List<? extends T>> queryAction) {
      Intrinsics.checkNotNullParameter(queryAction, "queryAction");
      return (FallbackQuery)(new FallbackQueryImpl((CacheCore)(new MapCacheCore(this)), queryAction, this.executor));
   }

   @NotNull
   public CachedRequest<T> request(@NotNull Function0<? extends List<? extends T>> requestAction) {
      Intrinsics.checkNotNullParameter(requestAction, "requestAction");
      return (CachedRequest)(new CachedRequestImpl((CacheCore)(new MapCacheCore(this)), requestAction, this.executor));
   }

   @NotNull
   public CacheCore<T> cache() {
      return (CacheCore)(new MapCacheCore(this));
   }


   /**
    * The second parameter is neither stored nor read.
    */
   public CacheFactoryImpl(ExecutorService executor, e_2 marker) {
      this.executor = executor;
   }


   public static final class Companion {
      public Companion(e_2 marker) {
      }

   }
}
