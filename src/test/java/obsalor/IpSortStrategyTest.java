/*
 * Tests the address-ordering strategies: sorts that put one IP family first, filters that keep one
 * family and drop loopback, and a pass-through. The sorts keep input order within each group, and
 * each test builds addresses from literals and compares whole lists.
 */
package obsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IpSortStrategyTest {
    static InetAddress ip(String literal) throws Exception {
        // A numeric literal is parsed directly by InetAddress.getByName, without a DNS lookup.
        return InetAddress.getByName(literal);
    }

    @Test
    public void ipv4FirstKeepsOrderWithinFamilyAndRanksLoopbackWithIpv6() throws Exception {
        InetAddress v6a = ip("2001:db8::1"), v4a = ip("10.0.0.1"), loop = ip("127.0.0.1"),
                v6b = ip("2001:db8::2"), v4b = ip("10.0.0.2");
        List<InetAddress> sorted = new Ipv4FirstSort().sort(Arrays.asList(v6a, v4a, loop, v6b, v4b));
        assertEquals(Arrays.asList(v4a, v4b, v6a, loop, v6b), sorted);
        // An address compared with itself gives 0, so equal ranks leave the stable sort's input
        // order alone.
        assertEquals(0, Ipv4FirstComparator.INSTANCE.compare(v4a, v4a));
    }

    @Test
    public void ipv6FirstKeepsOrderWithinFamilyAndRanksLoopbackWithIpv4() throws Exception {
        InetAddress v4a = ip("10.0.0.1"), v6loop = ip("::1"), v6a = ip("2001:db8::1"),
                v4b = ip("10.0.0.2"), v6b = ip("2001:db8::2");
        List<InetAddress> sorted = new Ipv6FirstSort().sort(Arrays.asList(v4a, v6loop, v6a, v4b, v6b));
        // The mirror case: v6a and v6b come first, and ::1 is ranked with IPv4, staying between
        // v4a and v4b as in the input.
        assertEquals(Arrays.asList(v6a, v6b, v4a, v6loop, v4b), sorted);
        assertEquals(0, Ipv6FirstComparator.INSTANCE.compare(v4a, v4b));
    }

    @Test
    public void filtersKeepOneFamilyWithoutLoopback() throws Exception {
        InetAddress v4 = ip("10.0.0.1"), loop4 = ip("127.0.0.1"), v6 = ip("2001:db8::1"), loop6 = ip("::1");
        List<InetAddress> all = Arrays.asList(loop4, v6, v4, loop6);
        assertEquals(Arrays.asList(v4), new Ipv4OnlyFilter().sort(all));
        assertEquals(Arrays.asList(v6), new Ipv6OnlyFilter().sort(all));
        // PassThroughSort returns the very list it was given, not a copy.
        assertSame(all, new PassThroughSort().sort(all));
    }
}
