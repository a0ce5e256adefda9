/*
 * Receives an event type with its request call and any number of extra values.
 */
package app.net.callback;

import app.cache.EventType;

import org.jetbrains.annotations.NotNull;

public interface EventListener2 {
    void dispatch(@NotNull EventType type, @NotNull RequestCall call, @NotNull Object... extend);
}
