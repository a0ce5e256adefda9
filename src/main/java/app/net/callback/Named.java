/*
 * Gives an implementing object a non-null name string.
 */
package app.net.callback;

import org.jetbrains.annotations.NotNull;

public interface Named {
    @NotNull String getName();
}
