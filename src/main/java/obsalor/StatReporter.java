/*
 * Turns named events with string key-value pairs into log lines on an optional logger under the
 * "IPv6 StatHandler" tag; without a logger, report does nothing. Package name and version code are
 * Kotlin lazy values backed by PackageNameSupplier and VersionCodeSupplier, so their context
 * lookups run once, on first read. StrategyInterceptor uses it for strategy_unknown and
 * strategy_missed events.
 */
package obsalor;

import android.content.Context;

import app.cache.Logger;
import app.text.TextHelper;

import c.m.i;

import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.nearx.taphttp.statitics.StatisticCallback;
import com.obrenix.adengine.lk_sdk.b0;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class StatReporter {
    public final Lazy versionCode;
    public final Lazy packageName;
    @Nullable
    public final Logger logger;
    @NotNull
    public final Context context;
    @Nullable
    public final StatisticCallback statCallback;

    /**
     * @param defaultsMask bits marking the arguments that are replaced by their defaults.
     */
    public StatReporter(final @NotNull Context context, final int env, final StatisticCallback statCallback, final Logger logger, final Executor executor, final int defaultsMask) {
        if ((defaultsMask & 2) != 0) {
            int appCode = HttpStatHelper.APP_CODE;
        }
        Executor service;
        // Bit 0x10 of defaultsMask replaces the executor argument with a new single-thread
        // executor; otherwise the caller's executor must be non-null to pass the check below.
        if ((defaultsMask & 0x10) != 0) {
            service = Executors.newSingleThreadExecutor();
            Intrinsics.checkNotNullExpressionValue(service, "Executors.newSingleThreadExecutor()");
        } else {
            service = executor;
        }
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(service, "executor");
        this.context = context;
        this.statCallback = statCallback;
        this.logger = logger;
        // Both suppliers read context through this reporter, so context has to be assigned before
        // either lazy value is read.
        this.packageName = LazyKt.lazy(new PackageNameSupplier(this));

        this.versionCode = LazyKt.lazy(new VersionCodeSupplier(this));
    }

    public final void report(@NotNull String event, @NotNull Pair<String, String>... keyValue) {
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(keyValue, "keyValue");
        final Logger logger = this.logger;
        if (logger != null) {
            int size = keyValue.length;
            Map mapOf;
            // Zero, one and several pairs each take their own path to the logged map; the
            // several-pair case builds a new LinkedHashMap, which keeps the pairs' insertion
            // order.
            switch (size) {
                case 0: {
                    mapOf = i.a;
                    break;
                }
                case 1: {
                    mapOf = b0.D(keyValue[0]);
                    break;
                }
                default: {
                    final Map newMap = new LinkedHashMap(b0.C(keyValue.length));
                    c.m.e_2.s(newMap, keyValue);
                    mapOf = newMap;
                }
            }
            // For report("strategy_missed", host, strategy) the logged line starts with "event
            // strategy_missed,value " and is followed by the map's text.
            String message = TextHelper.newBuilderThree("event ", event, ",value ").append(mapOf).toString();
            logger.log("IPv6 StatHandler", message, null);
        }
    }
}
