/*
 * Supplies the app id placed in the whitelist request. It looks up AppIdService on each invoke,
 * and WhiteDnsLogic calls it once through a lazy delegate.
 */
package dns.whitelist;

import app.net.cache.service.AppIdService;
import app.device.ids.DeviceIdHelper;

import com.heytap.nearx.taphttp.core.HeyCenter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TapAppIdProvider extends Lambda<String> implements Function0<String> {
    public static final TapAppIdProvider INSTANCE = new TapAppIdProvider();

    @Override
    public String invoke() {
        AppIdService tapTKitAppIdService = (AppIdService) HeyCenter.Companion.getService(AppIdService.class);
        // When no AppIdService is found, null is handed to DeviceIdHelper.nullToEmpty instead of
        // calling getAppId.
        return DeviceIdHelper.nullToEmpty(tapTKitAppIdService != null ? tapTKitAppIdService.getAppId() : null);
    }

    public TapAppIdProvider() {
        super(0);
    }
}
