/*
 * A single shared lookup function that ignores the host it is given and returns an empty list of
 * server-host entries.
 */
package dns.serverhost;

import com.heytap.httpdns.serverHost.ServerHostInfo;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class EmptyServerHostLookup extends Lambda<List<? extends ServerHostInfo>> implements Function1<String, List<? extends ServerHostInfo>> {
    public static final EmptyServerHostLookup INSTANCE = new EmptyServerHostLookup();

    public EmptyServerHostLookup() {
        super(1);
    }

    @Override
    public List<? extends ServerHostInfo> invoke(String host) {
        return (List) EmptyList.INSTANCE;
    }

}
