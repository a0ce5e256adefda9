package obsalor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

public final class Ipv4FirstComparator<T> implements Comparator<InetAddress> {

    public static final Ipv4FirstComparator INSTANCE = new Ipv4FirstComparator();

    @Override
    public int compare(InetAddress o1, final InetAddress o2) {
        // Loopback IPv4 does not count as IPv4 here, so it ranks with IPv6 behind the other IPv4
        // addresses.
        final boolean o1v4 = o1 instanceof Inet4Address && !o1.isLoopbackAddress();
        final boolean o2v4 = o2 instanceof Inet4Address && !o2.isLoopbackAddress();
        // Returns 1 when only o2 is preferred, -1 when only o1 is, and 0 for the same rank.
        if (o2v4 && !o1v4) {
            return 1;
        }
        return o1v4 && !o2v4 ? -1 : 0;
    }
}
