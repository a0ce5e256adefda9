package app.dns.logic;

import android.content.Context;

import app.cache.Logger;
import app.dns.DeviceResource;
import app.dns.EnvVariant;
import app.dns.HttpDnsDao;

import com.obrenix.adengine.lk_sdk.b0;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the HTTP DNS settings and its lazily resolved dependencies. Construction fails unless both
 * appId and appSecret are non-empty.
 */
public final class HttpDnsManager {
    public static HttpDnsManager instance = null;

    @NotNull
    public final EnvVariant envVariant;

    @NotNull
    public final HttpDnsDao httpDnsDao;

    @NotNull
    public final DeviceResource deviceResource;

    @NotNull
    public final AllnetDnsConfig allnetDnsConfig;

    /**
     * Lazily resolved on first getValue, so the application context is not fetched during
     * construction.
     */
    public final c.c_2 appContextLazy;

    public final c.c_2 loggerLazy;

    public final c.c_2 executorLazy;

    /**
     * Concurrent map, so per-host handlers can be looked up and added from several threads.
     */
    public final ConcurrentHashMap<String, HostHandler> handlersByHost;

    public final boolean enabled;

    public HttpDnsManager(@NotNull EnvVariant envVariant, @NotNull HttpDnsDao httpDnsDao, @NotNull DeviceResource deviceResource, @NotNull AllnetDnsConfig allnetDnsConfig) {
        c.p.b.f.e(envVariant, "envVariant");
        c.p.b.f.e(httpDnsDao, "httpDnsDao");
        c.p.b.f.e(deviceResource, "deviceResource");
        c.p.b.f.e(allnetDnsConfig, "allnetDnsConfig");
        this.envVariant = envVariant;
        this.httpDnsDao = httpDnsDao;
        this.deviceResource = deviceResource;
        this.allnetDnsConfig = allnetDnsConfig;
        final class ContextProvider extends c.p.b.g implements c.p.a.a<Context> {

            ContextProvider() {
                super(0);
            }

            @Override
            public Context invoke() {
                return HttpDnsManager.this.deviceResource.context.getApplicationContext();
            }
        }
        appContextLazy = b0.z(new ContextProvider());
        final class DeviceResourceProvider extends c.p.b.g implements c.p.a.a<Logger> {

            DeviceResourceProvider() {
                super(0);
            }

            @Override
            public Logger invoke() {
                return HttpDnsManager.this.deviceResource.logger;
            }
        }
        loggerLazy = b0.z(new DeviceResourceProvider());
        final class ExecutorProvider extends c.p.b.g implements c.p.a.a<ExecutorService> {

            ExecutorProvider() {
                super(0);
            }

            @Override
            public ExecutorService invoke() {
                return HttpDnsManager.this.deviceResource.executor;
            }
        }
        executorLazy = b0.z(new ExecutorProvider());
        handlersByHost = new ConcurrentHashMap<>();
        // The message says "null", but the check is for an empty string. Any non-empty appId
        // passes.
        int length = allnetDnsConfig.appId.length();
        if ((length == 0 ? 1 : 0) != 0) {
            throw new IllegalArgumentException("appId cannot be null");
        }
        if ((allnetDnsConfig.appSecret.length() == 0 ? 1 : 0) != 0) {
            throw new IllegalArgumentException("appSecret cannot be null");
        }
        // Only the appId is logged. The secret is masked as "***" so it never reaches the log.
        Logger.info(getLogger(), "AllnetHttpDnsLogic", "init. appId:" + allnetDnsConfig.appId + ", appSecret:***", null, null, 12);
        // Taken from the environment variant, not from the config, so the config cannot switch the
        // feature on or off.
        this.enabled = this.envVariant.value;
    }

    /**
     * The first call resolves deviceResource.logger. Later calls return the same cached instance.
     */
    public final Logger getLogger() {
        return (Logger) this.loggerLazy.getValue();
    }
}
