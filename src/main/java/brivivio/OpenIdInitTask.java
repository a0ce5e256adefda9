/*
 * Runs startup work in a fixed order. It first asks ClientIdHolder for the client id using the
 * configured context and logger. It then refreshes the DNS white list held by the DnsManager when
 * that list is empty or WhiteDnsLogic reports that it needs an update.
 */
package brivivio;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.Logger;
import app.clientid.ClientIdHolder;
import app.dns.DnsManager;
import app.dns.HttpDnsManager;
import app.trace.TraceInterceptorImpl;
import dns.whitelist.WhiteDnsLogic;

import com.heytap.nearx.okhttp.extension.HeyConfig;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.util.concurrent.ExecutorService;

public final class OpenIdInitTask implements Runnable{

    public final DnsManager components;
    public final HeyConfig config;
    public final Logger logger;

    public OpenIdInitTask(DnsManager components, HeyConfig config, HeyCenter heyCenter, HttpDnsManager dnsInit, SharedPreferences preference, TraceInterceptorImpl traceLogic, ExecutorService executor, Logger logger) {
        this.components = components;
        this.config = config;
        this.logger = logger;
    }

    @Override
    public void run() {

        {
            ClientIdHolder holder;
            holder = ClientIdHolder.instance;
            Context context = config.context;
            Logger logger = this.logger;
          holder.getClientId(context,logger);
        }

        WhiteDnsLogic whiteLogic = components.whiteLogic;

        // Because of the short-circuit, needsUpdate is consulted only when the white host list is
        // non-empty; an empty list always triggers the updater.
        if (whiteLogic.getWhiteHosts().isEmpty() || whiteLogic.needsUpdate()) {//need to fetch new list
            whiteLogic.getUpdater().update();
        }
    }
}
