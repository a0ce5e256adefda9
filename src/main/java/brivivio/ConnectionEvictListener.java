/*
 * Keeps the client's connection pool in step with DNS changes. The constructor registers the
 * instance with DnsObserverHub, and each host reported through onResult or onResults has its
 * pooled connections evicted by host name.
 */
package brivivio;

import app.dns.DnsObserverHub;
import app.net.callback.ResultListener;

import kotlin.jvm.internal.Intrinsics;

import com.heytap.nearx.okhttp3.OkHttpClient;

import java.util.Iterator;
import java.util.List;

public final class ConnectionEvictListener implements ResultListener {
    public final OkHttpClient client;

    public ConnectionEvictListener(OkHttpClient client) {
        Intrinsics.checkNotNullParameter(client, "client");
        this.client = client;
        // Registration happens during construction, so callbacks can arrive as soon as the
        // constructor returns. The client field is already set by then.
        DnsObserverHub.INSTANCE.register(this);
    }

    @Override
    public void onResult(String host, List<String> addresses) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(addresses, "ips");
        this.client.connectionPool().evictByHost(host);
    }

    @Override
    public void onResults(List<String> hostList) {
        Intrinsics.checkNotNullParameter(hostList, "hosts");
        Iterator<String> iterator = hostList.iterator();
        while(iterator.hasNext()) {
            String host = (String) iterator.next();
            this.client.connectionPool().evictByHost(host);
        }
    }
}
