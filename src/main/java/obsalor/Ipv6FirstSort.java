package obsalor;

import java.net.InetAddress;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Ipv6FirstSort implements IpSortStrategy {
    @NotNull
    @Override
    public List<InetAddress> sort(@NotNull List<? extends InetAddress> inetAddresses) {
        c.p.b.f.e(inetAddresses, "inetAddresses");
        // Uses Ipv6FirstComparator, so non-loopback IPv6 addresses are moved ahead of all other
        // addresses.
        return c.m.e_2.u(inetAddresses, Ipv6FirstComparator.INSTANCE);
    }
}
