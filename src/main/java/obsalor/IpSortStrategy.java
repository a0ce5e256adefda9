package obsalor;

import java.net.InetAddress;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A strategy is chosen per host by name. An implementation may reorder, filter, or return its
 * input unchanged.
 */
public interface IpSortStrategy {
    /**
     * The order in which IP addresses are used.
     * @param inetAddresses An list of {@link InetAddress}.
     * @return The list of {@link InetAddress} to use, in order.
     */
    @NotNull
    List<InetAddress> sort(@NotNull List<? extends InetAddress> inetAddresses);
}
