/*
 * Returns a new list with non-loopback IPv6 addresses first, keeping input order within each
 * group: [v4a, v6b, ::1, v6c] becomes [v6b, v6c, v4a, ::1].
 */
package obsalor;

import java.net.InetAddress;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Ipv6FirstSort implements IpSortStrategy {
    @NotNull
    @Override
    public List<InetAddress> sort(@NotNull List<? extends InetAddress> inetAddresses) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
        return kotlin.collections.CollectionsKt.sortedWith(inetAddresses, Ipv6FirstComparator.INSTANCE);
    }
}
