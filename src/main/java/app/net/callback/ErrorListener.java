package app.net.callback;

import org.jetbrains.annotations.NotNull;

/**
 * Receives failures as a string code plus the throwable behind them.
 */
public interface ErrorListener {
    /**
     * Called when an error occurred.
     *
     * @param code error code
     * @param throwable Throwable exception
     */
    void onError(@NotNull String code, @NotNull Throwable throwable);
}
