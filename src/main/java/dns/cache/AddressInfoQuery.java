/*
 * Loads the stored address entry for one host and carrier from the DNS database, for use as a
 * no-argument cache loader. It takes the first row that matches the host, dnsType and carrier. It
 * then swaps that entry's IP list for the one from the database's separate IP-info query. A
 * missing row, or any exception during either query, gives an empty list; exceptions are also
 * logged when a logger is set.
 */
package dns.cache;

import com.heytap.httpdns.dnsList.AddressInfo;
import com.obrenix.adengine.lk_sdk.b0;

import app.cache.Logger;
import core.model.DnsType;

import dns.DnsStore;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.httpdns.IpInfo;

import store.db.QueryOptions;
import store.util.StringHelper;

public final class AddressInfoQuery extends Lambda<List<? extends AddressInfo>> implements Function0<List<? extends AddressInfo>> {
    public final AddressInfoCache cache;
    public final String host;
    public final String carrier;

    public AddressInfoQuery(AddressInfoCache cache, String host, String carrier) {
        super(0);
        this.cache = cache;
        this.host = host;
        this.carrier = carrier;
    }

    @Override
    public List<? extends AddressInfo> invoke() {
        DnsStore database = this.cache.database;
        String host = this.host;
        DnsType dnsType = DnsType.TYPE_HTTP;
        // The carrier is bound as a SQL argument here and passed to getIpInfoList below, so a null
        // carrier is turned into a string first.
        String carrier = StringHelper.nullToEmpty(this.carrier);
        Objects.requireNonNull(database);
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(dnsType, "dnsType");
        Intrinsics.checkNotNullParameter(carrier, "carrier");
        AddressInfo info;
        try {
            List list = database.getDatabase()
                    .query(new QueryOptions(false, null, "host = ? AND dnsType = ? AND carrier = ?",
                    new String[]{host, String.valueOf(1), carrier}, null, null, null, null, 243), AddressInfo.class);
            if (list != null) {
                // If several rows match, only the first one returned is used.
                info = (AddressInfo) CollectionsKt.firstOrNull(list);
            } else {
                info = null;
            }
            // This query runs even when no entry was found, but its result is applied only to a
            // found entry.
            List<IpInfo> ipInfoList = database.getIpInfoList(host, dnsType, carrier);
            if (info != null) {
                // replace the stored ip list with the separately queried one
                CopyOnWriteArrayList<IpInfo> ipList = info.getIpList();
                // A null IP-info result leaves the stored list as it was, while an empty result
                // clears it. The list is a CopyOnWriteArrayList, so a reader running between clear
                // and addAll can briefly see it empty.
                if (ipInfoList != null) {
                    ipList.clear();
                    ipList.addAll(ipInfoList);
                }
            }
        } catch (Exception e) {
            Logger logger = database.logger;
            if (logger != null) {
                Logger.error(logger, "HttpDnsDao", "queryAddressInfoList sqlite error", null, null, 12);
            }
            // On failure any entry already read is dropped, so the caller gets an empty list
            // rather than a partly refreshed entry.
            info = null;
        }
        return info == null ? (List) EmptyList.INSTANCE : b0.A(info);
    }

}
