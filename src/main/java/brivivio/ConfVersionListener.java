/*
 * Reads the TAP-APP-CONF-VER header through the supplied lookup function. When the header's app id
 * part equals this instance's appId, it hands the version part to cloudConfigCtrl.a.
 * GslbHeaderProvider writes the same header name as an id and a version joined by a colon.
 */
package brivivio;

import app.device.ids.DeviceIdHelper;
import app.net.callback.Transformer;

import c.m.e_2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import c.t.k;

import com.heytap.nearx.cloudconfig.b_2;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.util.List;

public final class ConfVersionListener implements Transformer{

    public final String appId;

    public final b_2 cloudConfigCtrl;

    public ConfVersionListener(b_2 cloudConfigCtrl, HeyCenter heyCenter, String appId) {
        this.cloudConfigCtrl = cloudConfigCtrl;
        this.appId = appId;
    }


    @Override
    public void apply(String url, Function1<? super String, String> headerGet) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(headerGet, "headerGet");
        // A missing header returns null and leaves cloudConfigCtrl untouched.
        String headerVal = headerGet.invoke("TAP-APP-CONF-VER");
        if (headerVal != null) {
            List parts = k.s(headerVal, new String[]{":"}, false, 0, 6);
            // With fewer than two parts there is no version to read, so the value is ignored.
            if (parts.size() >= 2) {
                String serverAppId = (String) e_2.i(parts);
                int serverVersion = DeviceIdHelper.toIntOrZero(k.x((String)parts.get(1)));
                if (Intrinsics.areEqual(serverAppId, appId)) {
                    cloudConfigCtrl.a(serverVersion);
                }
            }
        }

    }
}
