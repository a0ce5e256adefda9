/*
 * Runnable that hands one lookup result for a host and DNS group to a LookupCallback, together
 * with the manager's application context. With a null callback it does nothing. The state's cached
 * and fresh flags pass through as they are, and the host name goes through nullToEmpty first.
 */
package app.dns.logic;

import android.content.Context;

import app.device.ids.DeviceIdHelper;
import app.dns.ConnectionState;

public final class HostCallbackTask implements Runnable {

    public final HttpDnsManager manager;

    public final LookupCallback callback;

    public final String host;

    public final String dnsGroup;

    public final ConnectionState result;

    @Override
    public final void run() {
        LookupCallback callback = this.callback;
        if (callback != null) {
            Context context = (Context) this.manager.appContextLazy.getValue();
            String host = this.host;
            String dnsGroup = this.dnsGroup;
            ConnectionState state = this.result;
            callback.onResult(context, host, dnsGroup, state.isCached, state.isFresh, DeviceIdHelper.nullToEmpty(state.hostName));
        }
    }

    /**
     * state must be non-null whenever a callback is given, because run dereferences it.
     */
    public HostCallbackTask(HttpDnsManager manager, LookupCallback callback, String host, String dnsGroup, ConnectionState state) {
        this.manager = manager;
        this.callback = callback;
        this.host = host;
        this.dnsGroup = dnsGroup;
        this.result = state;
    }
}
