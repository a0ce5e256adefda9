package app.net.callback;

import org.jetbrains.annotations.Nullable;

/** Provide token */
public interface TokenProvider {
    /**
     * Get token
     *
     * @return token string.
     */
    @Nullable String getToken();
}
