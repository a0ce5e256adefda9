/*
 * Builds two request headers. TAP-APP-CONF-VER joins both parts of the pair from
 * cloudConfigCtrl.a() with a colon, and GSLB-OKHTTP comes from bv.a().
 */
package brivivio;

import app.device.ids.DeviceIdHelper;
import app.net.callback.HeaderParser;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import com.heytap.nearx.cloudconfig.b_2;
import com.heytap.nearx.tap.bv;

import java.util.Map;

public final class GslbHeaderProvider implements HeaderParser{
    public final b_2 cloudConfigCtrl;

    public GslbHeaderProvider(b_2 cloudConfigCtrl) {
        this.cloudConfigCtrl = cloudConfigCtrl;
    }

    @Override
    public Map<String, String> parseHeaders(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Pair confVersion = this.cloudConfigCtrl.a();
        // For example, a pair of "app" and 7 gives "app:7", the form ConfVersionListener reads
        // back.
        return c.m.e_2.p(new Pair[]{new Pair<>("TAP-APP-CONF-VER", DeviceIdHelper.nullToEmpty((String) confVersion.getFirst() + ":" + ((Number) confVersion.getSecond()).intValue())), new Pair("GSLB-OKHTTP", bv.a())});
    }
}
