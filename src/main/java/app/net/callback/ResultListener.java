package app.net.callback;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ResultListener {
    /**
     * @param host target host.
     * @param data target data.
     */
    void onResult(@NotNull String host, @NotNull List<String> data);

    /**
     * Batch form of onResult that takes only the results, with no host.
     */
    void onResults(@NotNull List<String> result);
}
