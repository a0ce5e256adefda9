package app.dns.logic;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declares the two hooks an external DNS provider supplies: a one-time setup taking context,
 * region, app id, flags and secret, and a per-request check on url, carrier and host.
 */
public interface ExtDnsCallback {
	void initAllnet(@NotNull Context context, @NotNull String region, @NotNull String appId, boolean enable, boolean debug, @NotNull String appSecret);
	boolean shouldUseExtDns(@Nullable Context context, @Nullable String url, @Nullable Integer carrier, @Nullable String host);
}
