package brivivio;

import app.device.ids.DeviceIdHelper;
import app.net.callback.Transformer;

import c.m.e_2;
import c.p.a.l;
import c.p.b.f;
import c.t.k;

import com.heytap.nearx.cloudconfig.b_2;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.util.List;

/**
 * Reads the server's config version from a response header and passes it to cloudConfigCtrl only
 * when the app id matches.
 */
public final class ConfVersionListener implements Transformer{

    public final String appId;

    public final b_2 cloudConfigCtrl;

    public ConfVersionListener(b_2 cloudConfigCtrl, HeyCenter heyCenter, String appId) {
        this.cloudConfigCtrl = cloudConfigCtrl;
        this.appId = appId;
    }


    @Override
    public void apply(String url, l<? super String, String> headerGet) {
        f.e(url, "url");
        f.e(headerGet, "headerGet");
        // Expected as '<appId>:<version>', the same form GslbHeaderProvider sends, e.g. x:12
        // carries version 12.
        String headerVal = (String)headerGet.invoke("TAP-APP-CONF-VER");
        if (headerVal != null) {
            List gstr = k.s(headerVal, new String[]{":"}, false, 0, 6);
            // A value without a colon is ignored.
            if (gstr.size() >= 2) {
                String serverAppId = ((String)e_2.i(gstr)).toString();
                int serverVersion = DeviceIdHelper.toIntOrZero(k.x((String)gstr.get(1)));
                // Versions for another app id are dropped.
                if (f.a(serverAppId, appId)) {
                    cloudConfigCtrl.a(serverVersion);
                }
            }
        }

    }
}
