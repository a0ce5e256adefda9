/*
 * Returns the input list itself, neither sorted nor copied; StrategyInterceptor falls back to it
 * for "default", empty and unrecognized strategy names.
 */
package obsalor;

import java.net.InetAddress;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PassThroughSort implements IpSortStrategy {
    @NotNull
    @Override
    public List<InetAddress> sort(@NotNull List<? extends InetAddress> inetAddresses) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
        return (List<InetAddress>) inetAddresses;
    }
}
