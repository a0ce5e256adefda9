/*
 * Exposes app settings: an enabled flag, app id, key, secret, optional region code, and a setter
 * for a string supplier.
 */
package app.net.callback;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Config {
    boolean isEnabled();
    @NotNull String getAppId();
    @NotNull String getAppKey();
    void setProvider(@NotNull Function0<String> p);
    @NotNull String getSecret();
    @Nullable String getRegionCode();
}
