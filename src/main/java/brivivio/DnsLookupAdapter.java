/*
 * Wraps a lookup on dnsProvider.c() as a one-argument function from a host name to a list of
 * IpInfo, with one entry per returned InetAddress. Any throwable from the lookup, checked or not,
 * is rethrown unchanged through rethrow, so callers see the original exception type.
 */
package brivivio;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.obrenix.adengine.lk_sdk.b0;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.httpdns.IpInfo;

public final class DnsLookupAdapter extends Lambda<List<? extends IpInfo>> implements Function1<String, List<? extends IpInfo>> {
    public final String hostName;
    public final com.heytap.okhttp.extension.a dnsProvider;


    @Override
    public List<IpInfo> invoke(String host) {
        try {
            Intrinsics.checkNotNullParameter(host, "host");
            Iterable addresses = dnsProvider.c().lookup(host);
            Collection ipInfos = new ArrayList(b0.p(addresses, 10));
            Iterator iterator = addresses.iterator();
            while (iterator.hasNext()) {
                // Each entry carries the constructor's hostName, not the looked-up host argument,
                // together with the address and a CopyOnWriteArrayList built from b0.A(address).
                InetAddress address = (InetAddress) iterator.next();
                ((List<IpInfo>) ipInfos).add(new IpInfo(hostName, 0, 0, null, null, 0, 0, null, 0, 0, null, 0L, address, new CopyOnWriteArrayList(b0.A(address)), 0L, 20476, null));
            }
            return (List<IpInfo>) ipInfos;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DnsLookupAdapter(com.heytap.okhttp.extension.a dns, String host) {
        super(1);
        this.dnsProvider = dns;
        this.hostName = host;
    }

    // rethrows checked lookup exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves the method as it
        // is.
        throw (T) thrown;
    }
}
