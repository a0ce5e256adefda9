package dns.whitelist;

import app.net.cache.service.AppIdService;
import app.device.ids.DeviceIdHelper;

import com.heytap.nearx.taphttp.core.HeyCenter;

/**
 * Supplies the app id for the "TAP-APP" header. It gives an empty string when no AppIdService is
 * registered or it returns null.
 */
public final class TapAppIdProvider extends c.p.b.g implements c.p.a.a<String> {
    public static final TapAppIdProvider INSTANCE = new TapAppIdProvider();

    @Override
    public String invoke() {
        AppIdService tapTKitAppIdService = (AppIdService) HeyCenter.Companion.getService(AppIdService.class);
        return DeviceIdHelper.nullToEmpty(tapTKitAppIdService != null ? tapTKitAppIdService.getAppId() : null);
    }

    public TapAppIdProvider() {
        super(0);
    }
}
