/*
 * Builds a new list holding only the non-loopback IPv6 addresses of the input, in input order; ::1
 * and every IPv4 address are dropped, and an input without any qualifying address yields an empty
 * list, which StrategyInterceptor then discards.
 */
package obsalor;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Ipv6OnlyFilter implements IpSortStrategy {
    @NotNull
    @Override
    public List<InetAddress> sort(@NotNull List<? extends InetAddress> inetAddresses) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
        final ArrayList<InetAddress> results = new ArrayList<>();
        for (final InetAddress ipItem : inetAddresses) {
            if (ipItem instanceof Inet6Address && !ipItem.isLoopbackAddress()) {
                results.add(ipItem);
            }
        }
        return results;
    }
}
