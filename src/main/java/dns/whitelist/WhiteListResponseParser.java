/*
 * Turns a /getDNList server response into whitelist entities and reports the outcome to
 * HttpStatHelper when one is set. A response counts as a success only when it is non-null with
 * success set. Any other response, including null, is reported as a failure. Entities are then
 * built regardless of the success flag, as long as the response and its ips text are non-null.
 */
package dns.whitelist;

import dns.serverhost.ServerHostRequestBuilder;
import app.net.dns.serverhost.ServerHostResponse;

import c.t.k;

import com.heytap.httpdns.whilteList.DomainWhiteEntity;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.obrenix.adengine.lk_sdk.b0;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class WhiteListResponseParser extends Lambda<List<? extends DomainWhiteEntity>> implements Function1<ServerHostResponse, List<? extends DomainWhiteEntity>> {
    public final ServerHostRequestBuilder request;
    public final WhiteDnsLogic owner;

    @Override
    public List<? extends DomainWhiteEntity> invoke(ServerHostResponse response) {
        return this.parse(response);
    }

    @Nullable
    public final List<DomainWhiteEntity> parse(@Nullable ServerHostResponse resp) {
        List ips = null;
        // Both reports carry the request path, the environment, the device report info, the config
        // key and the server message. A null response reports a null message.
        if (resp != null && resp.success) {
            WhiteDnsLogic owner = this.owner;
            String path = this.request.path;
            String message = resp.message;
            HttpStatHelper helper = owner.statHelper;
            if (helper != null) {
                helper.reportHttpDns(true, path, "", owner.dnsEnv.env, owner.deviceResource.deviceInfo.getReportInfo(), owner.dnsConfig.getConfigKey(), message);
            }
        } else {
            WhiteDnsLogic owner = this.owner;
            String path = this.request.path;
            String message = resp != null ? resp.message : null;
            HttpStatHelper helper = owner.statHelper;
            if (helper != null) {
                helper.reportHttpDns(false, path, "", owner.dnsEnv.env, owner.deviceResource.deviceInfo.getReportInfo(), owner.dnsConfig.getConfigKey(), message);
            }
        }

        if (resp != null) {
            CharSequence ipText = resp.ips;
            if (ipText != null) {
                // resp.ips is passed to k.s with a comma separator. Each element for which k.k
                // returns true is dropped before entities are built.
                Iterable iterable = (Iterable)k.s(ipText, new String[]{","}, false, 0);
                ips = new ArrayList<>();
                for (Object element : iterable) {
                    if (!k.k((String) element)) {
                        ips.add(element);
                    }
                }
                Iterable hosts = (Iterable)ips;
                ips = new ArrayList<>(b0.p(hosts, 10));
                for (Object item: hosts) {
                    // Each remaining string becomes one entity, in response order, built with the
                    // fixed arguments 0L, 2 and null.
                    ips.add(new DomainWhiteEntity(
                        (String)item, 0L, 2, null
                    ));
                }
            }
        }

        // null means there was no response or no ips text. An ips text whose elements are all
        // dropped gives an empty list, not null.
        if (ips == null) {
            return null;
        } else {
            return (List)ips;
        }
    }

    public WhiteListResponseParser(ServerHostRequestBuilder request, WhiteDnsLogic owner) {
        super(1);
        this.request = request;
        this.owner = owner;
    }
}
