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

public final class StatReporter {
    public final c.c_2 versionCode;
    public final c.c_2 packageName;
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
        // When bit 0x10 is set, the executor argument is ignored and a new single-thread executor
        // is created instead.
        if ((defaultsMask & 0x10) != 0) {
            service = Executors.newSingleThreadExecutor();
            c.p.b.f.d(service, "Executors.newSingleThreadExecutor()");
        } else {
            service = executor;
        }
        c.p.b.f.e(context, "context");
        c.p.b.f.e(service, "executor");
        // The suppliers created below read this context, so it has to be assigned before they are
        // built.
        this.context = context;
        this.statCallback = statCallback;
        this.logger = logger;
        this.packageName = b0.z(new PackageNameSupplier(this));

        this.versionCode = b0.z(new VersionCodeSupplier(StatReporter.this));
    }

    /**
     * Only logs the event, and does nothing when no logger is set. With two or more key-value
     * arguments they go into a LinkedHashMap, so the log keeps their order.
     */
    public final void report(@NotNull String event, @NotNull c.e_2<String, String>... keyValue) {
        c.p.b.f.e(event, "event");
        c.p.b.f.e(keyValue, "keyValue");
        final Logger logger = this.logger;
        if (logger != null) {
            int size = keyValue.length;
            Map mapOf;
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
            String message = TextHelper.newBuilderThree("event ", event, ",value ").append(mapOf).toString();
            logger.log("IPv6 StatHandler", message, null);
        }
    }
}
