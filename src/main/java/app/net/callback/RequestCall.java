/*
 * Looks up a service object by type; the result may be null.
 */
package app.net.callback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RequestCall {
    @Nullable <T> T getService(@NotNull Class<? extends T> type);
}
