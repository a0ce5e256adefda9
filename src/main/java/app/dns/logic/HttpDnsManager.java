/*
 * Holds the environment, DAO, device resource and all-net config for HTTP DNS. It exposes the
 * application context, logger and executor through lazies that read the device resource on first
 * use. The constructor rejects an empty appId or appSecret, logs the appId with the secret masked,
 * and copies envVariant.value into enabled once.
 */
package app.dns.logic;

import android.content.Context;

import app.cache.Logger;
import app.dns.DeviceResource;
import app.dns.EnvVariant;
import app.dns.HttpDnsDao;

import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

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
     * Kotlin lazy in its default synchronized mode, so the first getValue from any thread computes
     * the value once and every caller shares it.
     */
    public final Lazy appContextLazy;

    public final Lazy loggerLazy;

    public final Lazy executorLazy;

    public final ConcurrentHashMap<String, HostHandler> handlersByHost;

    /**
     * Snapshot of envVariant.value taken at construction; later changes to that field do not show
     * here.
     */
    public final boolean enabled;

    public HttpDnsManager(@NotNull EnvVariant envVariant, @NotNull HttpDnsDao httpDnsDao, @NotNull DeviceResource deviceResource, @NotNull AllnetDnsConfig allnetDnsConfig) {
        Intrinsics.checkNotNullParameter(envVariant, "envVariant");
        Intrinsics.checkNotNullParameter(httpDnsDao, "httpDnsDao");
        Intrinsics.checkNotNullParameter(deviceResource, "deviceResource");
        Intrinsics.checkNotNullParameter(allnetDnsConfig, "allnetDnsConfig");
        this.envVariant = envVariant;
        this.httpDnsDao = httpDnsDao;
        this.deviceResource = deviceResource;
        this.allnetDnsConfig = allnetDnsConfig;
        final class ContextProvider extends Lambda<Context> implements Function0<Context> {

            ContextProvider() {
                super(0);
            }

            @Override
            public Context invoke() {
                // The lazy caches the process-wide application context obtained from the stored
                // context, not the stored context itself.
                return HttpDnsManager.this.deviceResource.context.getApplicationContext();
            }
        }
        appContextLazy = LazyKt.lazy(new ContextProvider());
        final class LoggerProvider extends Lambda<Logger> implements Function0<Logger> {

            LoggerProvider() {
                super(0);
            }

            @Override
            public Logger invoke() {
                return HttpDnsManager.this.deviceResource.logger;
            }
        }
        loggerLazy = LazyKt.lazy(new LoggerProvider());
        final class ExecutorProvider extends Lambda<ExecutorService> implements Function0<ExecutorService> {

            ExecutorProvider() {
                super(0);
            }

            @Override
            public ExecutorService invoke() {
                return HttpDnsManager.this.deviceResource.executor;
            }
        }
        executorLazy = LazyKt.lazy(new ExecutorProvider());
        handlersByHost = new ConcurrentHashMap<>();
        // Validation runs after the lazies exist but before logging, so an empty appId or
        // appSecret throws IllegalArgumentException and no init line is written. Only the length
        // is tested.
        if (allnetDnsConfig.appId.length() == 0) {
            throw new IllegalArgumentException("appId cannot be null");
        }
        if (allnetDnsConfig.appSecret.length() == 0) {
            throw new IllegalArgumentException("appSecret cannot be null");
        }
        // getLogger forces the logger lazy at this point, which works because deviceResource was
        // assigned earlier in the constructor.
        Logger.info(getLogger(), "AllnetHttpDnsLogic", "init. appId:" + allnetDnsConfig.appId + ", appSecret:***", null, null, 12);
        this.enabled = this.envVariant.value;
    }

    public final Logger getLogger() {
        return (Logger) this.loggerLazy.getValue();
    }
}
