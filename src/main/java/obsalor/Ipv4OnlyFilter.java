package obsalor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Ipv4OnlyFilter implements IpSortStrategy {
    @NotNull
    @Override
    public List<InetAddress> sort(@NotNull List<? extends InetAddress> inetAddresses) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inetAddresses, "inetAddresses");
        // Builds a new list without loopback IPv4 and without any IPv6, so the result may be
        // empty.
        final ArrayList<InetAddress> results = new ArrayList<>();
        for (final InetAddress ip : inetAddresses) {
            if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
                results.add(ip);
            }
        }
        return results;
    }
}
