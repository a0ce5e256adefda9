/*
 * Holds a server-host environment and a builder whose fields are optional function slots. It
 * lazily resolves a host through ServerHostDefaultsProvider. That provider calls
 * ServerHostDefaults.resolveHost with this config's env on the first access to hostProvider.
 */
package dns.serverhost;

import com.heytap.httpdns.serverHost.ServerHostInfo;
import kotlin.LazyKt;

import dns.DnsStore.ServerHostEnvironment;

import java.util.List;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServerHostConfig {
    @NotNull public final ServerHostEnvironment env;

    public final Lazy hostProvider;

    public final ServerHostConfig.ServerHostConfigBuilder handler;

    /**
     * The marker argument is only part of the signature and is never read.
     */
    public ServerHostConfig(ServerHostEnvironment env, ServerHostConfigBuilder handler, DefaultConstructorMarker marker) {

        this.env = env;
        this.handler = handler;
        // env is assigned above before the provider receives this, so the lazy call always sees
        // the environment.
        this.hostProvider = LazyKt.lazy(new ServerHostDefaultsProvider(this));
    }

    /**
     * Each slot may stay null. They hold a host provider, a carrier provider, a list-of-strings
     * provider and a host-to-entries lookup.
     */
    public static final class ServerHostConfigBuilder {

        @Nullable
        public Function0<String> hostProvider;

        @Nullable
        public Function0<String> carrierProvider;

        @Nullable
        public Function0<? extends List<String>> valueProvider;

        @Nullable
        public Function1<? super String, ? extends List<ServerHostInfo>> lookupFunction;
    }
}
