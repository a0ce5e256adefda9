/*
 * Produces a list of items on demand and can be invalidated.
 */
package app.cache;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Loadable<T> {
   @NotNull
   List<T> get();

   void invalidate();
}
