/*
 * Provider that returns ServerHostDefaults.resolveBackupHost for the environment given at
 * construction. It calls that method again on each invoke and keeps no result.
 */
package dns.serverhost;

import dns.DnsStore.ServerHostEnvironment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServerHostEnvLookup extends Lambda<String> implements Function0<String> {
    public final ServerHostEnvironment env;

    public ServerHostEnvLookup(ServerHostEnvironment env) {
        super(0);
        this.env = env;
    }

    @Override
    public String invoke() {
        return ServerHostDefaults.INSTANCE.resolveBackupHost(env);
    }

}
