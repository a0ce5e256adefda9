/*
 * Performs the fetch behind the whitelist fetcher. It downloads the list through the owner's
 * netClient; a non-empty answer is saved to the database and the pull time is recorded. It shares
 * requestInProgress with refreshWhiteList, so a call that loses the race returns an empty list at
 * once.
 */
package dns.whitelist;

import app.cache.Logger;
import app.net.dns.serverhost.NetClient;
import dns.serverhost.ServerHostRequestBuilder;

import com.heytap.httpdns.whilteList.DomainWhiteEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WhiteListRequester extends Lambda<List<? extends DomainWhiteEntity>> implements Function0<List<? extends DomainWhiteEntity>> {
    public final WhiteDnsLogic owner;

    @Override
    public List<? extends DomainWhiteEntity> invoke() {
        // Losing compareAndSet means another download is under way, so this call skips the network
        // entirely.
        if (this.owner.requestInProgress.compareAndSet(false, true)) {
            Logger.d(this.owner.getLogger(), "WhiteDnsLogic", "send white list request.", null, null, 12);
            NetClient netClient = this.owner.netClient;
            List instant;
            if (netClient != null) {
                List list = (List)netClient.execute((ServerHostRequestBuilder) this.owner.whiteListRequest$delegate.getValue());
                if (list != null) {
                    instant = list;
                    // An empty list is returned as it is, without saving, so the stored list and
                    // the pull time stay unchanged.
                    if (!instant.isEmpty()) {
                        this.owner.databaseHelper.saveWhiteList(list);
                        this.owner.savePullTime();
                        Logger.e(this.owner.getLogger(), "WhiteDnsLogic", "get white list from net ,size is " + list.size() + ",update time " + new SimpleDateFormat("yy-MM-dd HH:mm:ss-SSS").format(new Date()), null, null, 12);
                    }
                } else {
                    // A null response, like a missing netClient, yields an empty list rather than
                    // null.
                    instant = CollectionsKt.emptyList();
                }
            } else {
                instant = CollectionsKt.emptyList();
            }

            // Reset on each path that took the flag, so the next fetch or refresh can run.
            this.owner.requestInProgress.set(false);
            return instant;
        } else {
            Logger.d(this.owner.getLogger(), "WhiteDnsLogic", "has already request white ..", null, null, 12);
            return CollectionsKt.emptyList();
        }
    }

    public WhiteListRequester(WhiteDnsLogic owner) {
        super(0);
        this.owner = owner;
    }
}
