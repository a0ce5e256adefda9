/*
 * Carries per-request options: target IP, timeout, retry and redirect limits with their counters,
 * probe state, keep-alive, priority, network mode and three tri-state policies. The constructor
 * sets every reference field, and the counter objects are final, so callers update their counts in
 * place. Equality and hashing depend only on targetIp.
 */
package net.rentarex;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.text.TextHelper;
import net.config.NetworkMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 请求附加数据
 */
public final class RequestAttachInfo {

    // 目标IP

    public @NotNull String targetIp; // 请求目标IP

    public RequestAttachInfo() {
        // Bit 1 turns the null IP into an empty string, so this constructor never throws.
        this(null, 1);
    }

    // defaults: 位掩码, 置位时对应参数取默认值
    public RequestAttachInfo(String targetIp, int defaults) {
        if ((defaults & 1) != 0) {
            targetIp = "";
        }
        this.targetIp = Objects.requireNonNull(targetIp, "targetIp");

        // Counters start at zero; masks 2 and 1 force both enabled flags to false.
        this.retryCount = new RetryCounter(0);
        this.redirectCount = new HopCounter(0);
        this.probeState = new ProbeState(0, false, 2);
        this.flag = new FlagHolder(false, 1);

        // Retry and keep-alive default on; timeoutMs, maxRetries, maxHops and priority stay zero.
        this.autoRetry = true;
        this.keepAlive = true;

        this.networkType = NetworkMode.DEFAULT;

        // NONE marks a policy as unset, which is distinct from FALSE.
        this.ipPolicy = TriState.NONE;
        this.proxyPolicy = TriState.NONE;
        this.cachePolicy = TriState.NONE;
    }

    public void setTargetIp(@NotNull String targetIp) {
        this.targetIp = Objects.requireNonNull(targetIp, "ip");
    }

    // 超时

    public int timeoutMs; // 毫秒

    /** Converts a {@code timeout/unit} pair into a millisecond integer. */
    public int toTimeoutMillis(long timeout, TimeUnit unit) {
        // Example: 1500 microseconds becomes 1 ms, 500 microseconds rounds to 0 and throws as too
        // small, and 0 of any unit returns 0; anything beyond Integer.MAX_VALUE ms throws. The
        // result is returned, not stored in timeoutMs.
        if (timeout < 0) throw new IllegalArgumentException("timeout < 0");
        long millis = unit.toMillis(timeout);
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException("Timeout too large.");
        if (millis == 0 && timeout > 0) throw new IllegalArgumentException("Timeout too small.");
        return (int) millis;
    }

    // 重试

    public int maxRetries;

    public final @NotNull RetryCounter retryCount;

    public boolean autoRetry;

    // 重定向

    public int maxHops;

    public final @NotNull HopCounter redirectCount;

    // 探测

    public final @NotNull ProbeState probeState;

    public final @NotNull FlagHolder flag;

    // Keep-Alive

    public boolean keepAlive;

    // 优先级

    public int priority;

    // 网络类型

    public @NotNull NetworkMode networkType;

    // 策略

    public @NotNull TriState ipPolicy;

    public @NotNull TriState proxyPolicy;

    public @NotNull TriState cachePolicy;

    // Equals/HashCode/toString

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;

        if (!(other instanceof RequestAttachInfo)) return false;

        RequestAttachInfo otherAttachInfo = (RequestAttachInfo) other;

        if (!Objects.equals(this.targetIp, otherAttachInfo.targetIp)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int r = Integer.hashCode(targetIp != null ? targetIp.hashCode() : 0);
        return r;
    }

    @Override
    public @NotNull String toString() {
        return TextHelper.appendTwoStrings(TextHelper.newBuilder("RequestAttachInfo(targetIp="), targetIp, ")");
    }
}
