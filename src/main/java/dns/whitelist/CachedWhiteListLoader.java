package dns.whitelist;

import com.heytap.httpdns.whilteList.DomainWhiteEntity;

import java.util.List;

/**
 * Loads the persisted whitelist from the database for cache misses.
 */
public final class CachedWhiteListLoader extends c.p.b.g implements c.p.a.a<List<? extends DomainWhiteEntity>> {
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
