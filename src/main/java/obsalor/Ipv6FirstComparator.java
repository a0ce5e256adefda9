package obsalor;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

public final class Ipv6FirstComparator<T> implements Comparator<InetAddress> {

    public static final Ipv6FirstComparator INSTANCE = new Ipv6FirstComparator();

    @Override
    public int compare(final InetAddress o1, final InetAddress o2) {
        // Loopback IPv6 does not count as IPv6 here, so it ranks with IPv4 behind the other IPv6
        // addresses.
        final boolean o1v6 = o1 instanceof Inet6Address && !o1.isLoopbackAddress();
        final boolean o2v6 = o2 instanceof Inet6Address && !o2.isLoopbackAddress();
        // Returns 1 when only o2 is preferred, -1 when only o1 is, and 0 for the same rank.
        if (o2v6 && !o1v6) {
            return 1;
        }
        return o1v6 && !o2v6 ? -1 : 0;
    }
}
