/*
 * Answers IpEventListener.HostStrategyConfig queries from two in-memory maps. getStrategy returns
 * a host's loaded strategy or "default", optionally requesting a sync first. onHostUnavailable
 * lowers an IP's score by 0.3 per call, and getIpWeight reports that score truncated to an int.
 * syncHostStrategy calls cloudConfigCtrl.d() only once hostStrategies has entries; otherwise it
 * sets needSync.
 */
package net.torlato;

import app.cache.Logger;
import app.device.ids.DeviceIdHelper;
import app.net.callback.Config;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import c.t.k;

import com.heytap.nearx.cloudconfig.b_2;
import com.heytap.nearx.taphttp.core.HeyCenter;
import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;

import obsalor.IpEventListener;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Per-host strategy names and per-IP scores for IP selection. ObsaLorLoadCallback fills
 * hostStrategies, and scores are keyed by IP plus region code.
 */
public final class ObsaLorCache implements IpEventListener.HostStrategyConfig {
    @NotNull
    public final HeyCenter heyCenter;
    @NotNull
    public final b_2 cloudConfigCtrl;
    /**
     * Log tag shared with ObsaLorLoadCallback.
     */
    public final String TAG;
    public volatile boolean ready;
    /**
     * Set when a sync is requested before any strategy is loaded. ObsaLorLoadCallback replays
     * the sync once entries arrive.
     */
    public boolean needSync;
    /**
     * Not final, so syncHostStrategy still checks it for null before use.
     */
    public ConcurrentHashMap<String, String> hostStrategies;
    /**
     * Entries exist only after onHostUnavailable; a missing key reads as score 0.
     */
    public final Map<Pair<String, String>, Float> ipScores;
    /**
     * Both lazies resolve on first getValue and reuse that result afterwards.
     */
    public final Lazy<Logger> loggerLazy;
    public final Lazy<ObsaLorService> fetcherLazy;

    public ObsaLorCache(@NotNull HeyCenter heyCenter, @NotNull b_2 cloudConfigCtrl) {
        Intrinsics.checkNotNullParameter(heyCenter, "heyCenter");
        Intrinsics.checkNotNullParameter(cloudConfigCtrl, "cloudConfigCtrl");
        this.heyCenter = heyCenter;
        this.cloudConfigCtrl = cloudConfigCtrl;
        this.TAG = "HostConfigManager";
        this.hostStrategies = new ConcurrentHashMap<>();
        this.ipScores = new LinkedHashMap<>();
        this.loggerLazy = LazyKt.lazy(new LoggerSupplier());
        this.fetcherLazy = LazyKt.lazy(new ServiceSupplier());
    }

    @Override
    public int getIpWeight(@NotNull String ip) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        Pair<String, String> key = this.buildScoreKey(ip);
        Float score;
        // Example: after three failures the score is about -0.9 and the weight is 0, since the
        // cast truncates toward zero. The fourth failure gives about -1.2 and a weight of -1.
        return this.ipScores.containsKey(key) && (score = this.ipScores.get(key)) != null ? (int) score.floatValue() : 0;
    }

    @NotNull
    @Override
    public String getStrategy(@NotNull String host, boolean sync) {
        Intrinsics.checkNotNullParameter(host, "host");
        // When k.k(host) holds, no sync or lookup happens and "default" is returned.
        if (!k.k(host)) {
            if (sync) {
                // The sync runs before the lookup but does not fill hostStrategies itself. With an
                // empty map it only sets needSync, so the lookup still misses.
                this.syncHostStrategy();
            }
            String strategy = hostStrategies.get(host);
            if (strategy != null) {
                return strategy;
            }
        }
        return "default";
    }

    @Override
    public void onHostUnavailable(@NotNull String ip) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        Pair<String, String> key = this.buildScoreKey(ip);
        Float score;
        // The first failure for a key stores -0.3.
        float current = this.ipScores.containsKey(key) && (score = this.ipScores.get(key)) != null ? score : 0.0f;
        this.ipScores.put(key, current - 0.3f);
    }

    public boolean syncHostStrategy() {
        Map<String, String> hostStrategies = this.hostStrategies;
        // An empty map means nothing is loaded yet, so the sync is deferred rather than sent.
        if (hostStrategies == null || hostStrategies.isEmpty()) {
            this.needSync = true;
            return false;
        } else {
            Logger.debug(this.getLogger(), TAG, "sync local hosts ip strategy..", null, null, 12);
            // needSync is cleared before cloudConfigCtrl.d(), so ObsaLorLoadCallback does not
            // replay a sync that has already gone out.
            this.needSync = false;
            this.cloudConfigCtrl.d();
            return true;
        }
    }

    public final Pair<String, String> buildScoreKey(String ip) {
        Config config = heyCenter.getComponent(Config.class);
        // The region code is passed through DeviceIdHelper.nullToEmpty, also when the Config
        // component is missing, so the same IP is scored separately for each region code.
        return new Pair<>(ip, DeviceIdHelper.nullToEmpty(config != null ? config.getRegionCode() : null));
    }

    public final Logger getLogger() {
        return loggerLazy.getValue();
    }

    final class LoggerSupplier extends Lambda<Logger> implements Function0<Logger>{
        @Override
        public Logger invoke() {
            return ObsaLorCache.this.heyCenter.getLogger();
        }

        LoggerSupplier() {
            super(0);
        }
    }

    final class ServiceSupplier extends Lambda<ObsaLorService> implements Function0<ObsaLorService>{
        @Override
        public ObsaLorService invoke() {
            return (ObsaLorService) ObsaLorCache.this.cloudConfigCtrl.b(ObsaLorService.class);
        }

        ServiceSupplier() {
            super(0);
        }
    }
}
