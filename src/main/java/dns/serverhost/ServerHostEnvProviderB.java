/*
 * Provider that returns ServerHostDefaults.resolveHost for the environment given at construction.
 * Its body matches ServerHostEnvProviderA, and it keeps no result between calls.
 */
package dns.serverhost;

import dns.DnsStore.ServerHostEnvironment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServerHostEnvProviderB extends Lambda<String> implements Function0<String> {
    public final ServerHostEnvironment env;
    public ServerHostEnvProviderB(ServerHostEnvironment env) {
        super(0);
        this.env = env;
    }

    @Override
    public String invoke() {
        return ServerHostDefaults.INSTANCE.resolveHost(env);
    }

}
