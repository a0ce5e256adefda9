/*
 * Bundles the environment, DNS config, device resource, database manager and optional stat helper
 * passed in at construction, plus a per-instance set of pending host names. The preferences,
 * logger and config all come from the device resource through Lazy holders, so they are fetched
 * only when first read. The ServerHostInfo cache factory is also held lazily and is built by the
 * shared ExecutorFactory supplier. ServerHostQuery reaches the database manager through this
 * object's databaseHelper field.
 */
package dns.serverhost;

import android.content.SharedPreferences;

import app.cache.CacheFactory;
import app.cache.CacheFactoryImpl;
import app.cache.Logger;
import app.net.callback.Config;
import app.dns.HttpDnsManager;
import app.dns.HttpDnsManager.AppEnvironment;
import app.dns.HttpDnsManager.DeviceResource;
import app.dns.HttpDnsManager.DnsConfig;

import com.heytap.httpdns.serverHost.ServerHostInfo;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.obrenix.adengine.lk_sdk.LazyUtils;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HttpDnsContext {
    public final AppEnvironment envariant;
    @NotNull
    public final DnsConfig dnsConfig;
    public final DeviceResource deviceResource;
    public final HttpDnsManager databaseHelper;

    /**
     * This may be null, so callers must check it before use.
     */
    @Nullable
    public final HttpStatHelper statHelper;
    /**
     * A copy-on-write set drops duplicate hosts, and iteration runs over a snapshot, so adding
     * hosts during a loop does not throw.
     */
    public final CopyOnWriteArraySet<String> pendingHosts;
    public final Lazy<SharedPreferences> prefsLazy;
    public final Lazy<Logger> loggerLazy;


    public final Lazy<Config> envLazy;

    /**
     * The cache factory for ServerHostInfo is produced by ExecutorFactory.INSTANCE the first time
     * its value is requested.
     */
    @NotNull
    public final Lazy<CacheFactory<ServerHostInfo>> executorLazy;

    /**
     * Resolves deviceResource.prefs through prefsLazy, and later calls return the value held by
     * the Lazy.
     */
    public final SharedPreferences getPrefs() {
        Lazy prefslazy = this.prefsLazy;
        return (SharedPreferences) prefslazy.getValue();
    }

    public final Logger getLogger() {
        Lazy logglazy = this.loggerLazy;
        return (Logger) logglazy.getValue();
    }

    public HttpDnsContext(@NotNull AppEnvironment envariant, @NotNull DnsConfig dnsConfig, @NotNull DeviceResource deviceResource, @NotNull HttpDnsManager databaseHelper, @Nullable HttpStatHelper statHelper) {
        this.envariant = envariant;
        this.dnsConfig = dnsConfig;
        this.deviceResource = deviceResource;
        this.databaseHelper = databaseHelper;
        this.statHelper = statHelper;


        // Each context starts with its own empty set.
        pendingHosts = new CopyOnWriteArraySet();
        final class PrefsSupplier extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {

            @Override
            public SharedPreferences invoke() {
                // Reads the outer instance's deviceResource when invoked, which works because the
                // field was assigned earlier in this constructor.
                DeviceResource resource = HttpDnsContext.this.deviceResource;
                SharedPreferences prefs = resource.prefs;
                return prefs;
            }

            public PrefsSupplier() {
                super(0);
            }
        }
        this.prefsLazy = LazyUtils.lazy(new PrefsSupplier());
        final class LoggerSupplier extends Lambda<Logger> implements Function0<Logger> {

            @Override
            public Logger invoke() {
                // Like the preferences supplier, this returns the logger held by the device
                // resource, and that logger is not checked for null.
                DeviceResource resource = HttpDnsContext.this.deviceResource;
                Logger logger = resource.logger;
                return logger;
            }

            public LoggerSupplier() {
                super(0);
            }
        }


        this.loggerLazy = LazyUtils.lazy(new LoggerSupplier());
        final class EnvSupplier extends Lambda<Config> implements Function0<Config> {

            @Override
            public Config invoke() {
                // Returns the device resource's config as it stands when the Lazy is first read.
                DeviceResource resource = HttpDnsContext.this.deviceResource;
                Config config = resource.config;
                return config;
            }

            public EnvSupplier() {
                super(0);
            }
        }
        this.envLazy = LazyUtils.lazy(new EnvSupplier());
        // All contexts share the one supplier, but each context has its own Lazy, so each context
        // that reads it builds its own factory.
        this.executorLazy = LazyUtils.lazy(HttpDnsContext.ExecutorFactory.INSTANCE);
    }

    /**
     * Builds the server host cache factory on a fixed pool of five threads.
     */
    public static final class ExecutorFactory extends Lambda<CacheFactory<ServerHostInfo>> implements Function0<CacheFactory<ServerHostInfo>> {

        /**
         * This single shared supplier is created once in the static initializer below.
         */
        public static final HttpDnsContext.ExecutorFactory INSTANCE;

        @Override
        public CacheFactory<ServerHostInfo> invoke() {
            int threadNum = CacheFactory.THREAD_NUM;
            CacheFactoryImpl.Companion companion = CacheFactoryImpl.companion;
            // The pool always has five threads, and it is passed to the factory with a null second
            // argument.
            ExecutorService executor = Executors.newFixedThreadPool(5);
            // Each invoke call creates a new pool and a new factory.
            return new CacheFactoryImpl<>(executor, null);
        }

        public ExecutorFactory() {
            super(0);
        }

        static {
            ExecutorFactory instance = new ExecutorFactory();
            INSTANCE = instance;
        }
    }
}
