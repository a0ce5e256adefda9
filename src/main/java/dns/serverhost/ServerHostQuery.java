/*
 * Returns the ServerHostInfo rows whose presetHost column equals the given host, read through the
 * owner context's database manager. If the query throws, the error is logged when a logger exists,
 * and any null result becomes an empty list, so callers always get a list.
 */
package dns.serverhost;

import app.cache.Logger;
import app.net.db.core.query.SqlQuery;
import app.dns.HttpDnsManager;

import com.heytap.httpdns.serverHost.ServerHostInfo;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Reads the stored server hosts for a preset host; yields an empty list when none are found or the query fails.
 */
public final class ServerHostQuery extends Lambda<List<? extends ServerHostInfo>> implements Function0<List<? extends ServerHostInfo>> {


    public final String host;
    public final HttpDnsContext owner;


    @Override
    public List<ServerHostInfo> invoke() {
        HttpDnsManager databaseHelper = this.owner.databaseHelper;
        String host = this.host;
        List servers = null;
        SqlQuery query;
        try {
            // The host is bound as a parameter to the "presetHost = ?" placeholder rather than
            // built into the SQL text.
            query = new SqlQuery(false, null, "presetHost = ?", new String[]{host}, null, null, null, null, 243);
            servers = databaseHelper.getDatabase().query(query, ServerHostInfo.class);
        } catch (Exception e) {
            // The logger can be null, so the failure is logged only when one is present.
            Logger logger = databaseHelper.logger;
            if (logger != null) {
                Logger.d(logger, "HttpDnsDao", "queryServerListByHost sqlite error", null, null, 12);
            }
        }
        // Both a failed query and a null result turn into Kotlin's shared EmptyList.
        return servers == null ? EmptyList.INSTANCE : servers;
    }

    public ServerHostQuery(HttpDnsContext owner, String host) {
        super(0);
        this.owner = owner;
        this.host = host;
    }
}
