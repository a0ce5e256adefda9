/*
 * Returns a new list with non-loopback IPv4 addresses ahead of all others, keeping input order
 * within each group: [v6a, v4b, v6c] becomes [v4b, v6a, v6c].
 */
package obsalor;

import java.net.InetAddress;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Ipv4FirstSort implements IpSortStrategy {
    @NotNull
    @Override
    public List<InetAddress> sort(@NotNull List<? extends InetAddress> inetAddresses) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
        return kotlin.collections.CollectionsKt.sortedWith(inetAddresses, Ipv4FirstComparator.INSTANCE);
    }
}
