/*
 * A shared no-argument provider that returns ServerHostDefaults.defaultHost, reading that static
 * field each time it is called.
 */
package dns.serverhost;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServerHostDefaultEnv extends Lambda<String> implements Function0<String> {
    public static final ServerHostDefaultEnv INSTANCE = new ServerHostDefaultEnv();

    public ServerHostDefaultEnv() {
        super(0);
    }

    @Override
    public String invoke() {
        ServerHostDefaults defaults = ServerHostDefaults.INSTANCE;

        return ServerHostDefaults.defaultHost;
    }

}
