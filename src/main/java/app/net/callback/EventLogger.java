/*
 * Records request results, session register outcomes and request names, and turns an HTTP code
 * string into an int; logEvent accepts a null code.
 */
package app.net.callback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventLogger {
    void logEvent(@NotNull String reqId, @Nullable Integer code, @NotNull String msg, boolean isSuccess, @NotNull String responseBody);
    void logSession(@NotNull String method, @NotNull String configId, int session, boolean isRegister, boolean isSuccess, @NotNull String error);
    void logRequest(@NotNull String name);
    int parseCode(@NotNull String httpCode);
}
