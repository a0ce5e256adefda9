/*
 * Loader for the cached whitelist query. Each invoke reads the stored domain entities through the
 * owner's databaseHelper.loadWhiteList, so white_domain_cache_key is filled from the database.
 */
package dns.whitelist;

import com.heytap.httpdns.whilteList.DomainWhiteEntity;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CachedWhiteListLoader extends Lambda<List<? extends DomainWhiteEntity>> implements Function0<List<? extends DomainWhiteEntity>> {
    public final WhiteDnsLogic owner;

    @Override
    public List<? extends DomainWhiteEntity> invoke() {
        return this.owner.databaseHelper.loadWhiteList();
    }

    public CachedWhiteListLoader(WhiteDnsLogic owner) {
        super(0);
        this.owner = owner;
    }
}
