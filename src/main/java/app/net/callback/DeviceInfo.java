/*
 * Supplies non-null app and device strings: package name, version name, region and channel.
 */
package app.net.callback;

import org.jetbrains.annotations.NotNull;

public interface DeviceInfo {
    @NotNull String getPackageName();
    @NotNull String getVersionName();
    @NotNull String getRegion();
    @NotNull String getChannel();
}
