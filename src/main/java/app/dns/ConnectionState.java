/*
 * Plain mutable holder of a nullable host name plus cached and fresh flags.
 */
package app.dns;

import org.jetbrains.annotations.Nullable;

public final class ConnectionState {

    @Nullable
    public String hostName;
    public boolean isCached;
    public boolean isFresh;
}
