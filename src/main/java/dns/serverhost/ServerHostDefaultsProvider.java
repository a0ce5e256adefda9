/*
 * Lazy initializer for ServerHostConfig.hostProvider. It passes the config's environment to
 * ServerHostDefaults.resolveHost. It reads config.env when invoked, not when constructed.
 */
package dns.serverhost;

import dns.DnsStore.ServerHostEnvironment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServerHostDefaultsProvider extends Lambda<String> implements Function0<String> {
    /**
     * Despite its name, this holds the whole config, not an environment.
     */
    public final ServerHostConfig env;

    public ServerHostDefaultsProvider(ServerHostConfig env) {
        super(0);
        this.env = env;
    }

    @Override
    public String invoke() {
        ServerHostDefaults handler = ServerHostDefaults.INSTANCE;

        ServerHostEnvironment env = this.env.env;

        return handler.resolveHost(env);

    }

}
