/*
 * Keeps a thread-safe map from a class's fully qualified name to a service object registered for
 * it. register checks that the object is an instance of the class before storing it, so each
 * stored value is an instance of the class named by its key.
 */
package app.cache;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class ServiceRegistry {
   public final Map<String, Object> services = new ConcurrentHashMap<>();

   public <T> void register(@NotNull Class<T> clazz, T service) {
      Intrinsics.checkNotNullParameter(clazz, "clazz");
      // A null service is ignored without error, leaving any earlier registration in place.
      if (service != null) {
         if (!clazz.isInstance(service)) {
            throw new IllegalArgumentException("make sure you have correct service, current " + service + " is not instance of " + clazz);
         } else {
            String name = clazz.getName();
            Intrinsics.checkNotNullExpressionValue(name, "clazz.name");
            // Registering again for the same class replaces the previous service, and an instance
            // registered under a parent class is stored under the parent's name.
            this.services.put(name, service);
         }
      }
   }

}
