/*
 * Supplies a list of custom server domains. Only when the environment is both debug and enabled
 * does it split HostEnvConfig.hostList on commas. Otherwise, or if reading or splitting throws, it
 * returns a new empty list.
 */
package dns.serverhost;

import config.env.HostEnvConfig;

import dns.DnsStore.ServerHostEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class ServerHostCustomDomains extends Lambda<List<? extends String>> implements Function0<List<? extends String>> {
    public final ServerHostEnvironment env;

    public ServerHostCustomDomains(ServerHostEnvironment env) {
        super(0);
        this.env = env;
    }

    @Override
    public List<? extends String> invoke() {
        ServerHostDefaults defaults = ServerHostDefaults.INSTANCE;

        ServerHostEnvironment env = this.env;

        Intrinsics.checkNotNullParameter(env, "env");

        if (env.debug && env.enabled) {
            try {
                HostEnvConfig config = HostEnvConfig.INSTANCE;

                // Limit 0 means no limit, and empty pieces are kept. For example, "a,b" gives
                // ["a", "b"], and "a," gives ["a", ""].
                return StringsKt.split(HostEnvConfig.hostList, new String[]{","}, false, 0);
            } catch (Throwable e) {
                // falls back to an empty list
            }
        }

        return new ArrayList<>();
    }

}
