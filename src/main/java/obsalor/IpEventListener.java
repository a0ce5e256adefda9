/*
 * Declares a setup hook that takes cloud config, the HTTP center and a user id, plus the host
 * strategy source that StrategyInterceptor asks for strategy names and per-address weights.
 */
package obsalor;

import com.heytap.nearx.cloudconfig.b_2;
import com.heytap.nearx.taphttp.core.HeyCenter;

import org.jetbrains.annotations.NotNull;

public interface IpEventListener {
    interface HostStrategyConfig {
        @NotNull
        String getStrategy(@NotNull String hostName, boolean forceUpdate);

        int getIpWeight(@NotNull String address);

        void onHostUnavailable(@NotNull String hostName);
    }

    void configure(@NotNull b_2 cloudConfig, @NotNull HeyCenter tap, @NotNull String userId);
}
