package dns.whitelist;

import com.heytap.httpdns.whilteList.DomainWhiteEntity;

import java.util.List;

/**
 * Accepts a parsed list only if it is non-null and has at least one entry. Both null and empty
 * responses are rejected.
 */
public final class NonEmptyListPredicate extends c.p.b.g implements c.p.a.l<List<? extends DomainWhiteEntity>, Boolean> {
    public static final NonEmptyListPredicate INSTANCE = new NonEmptyListPredicate();

    @Override
    public Boolean invoke(List<? extends DomainWhiteEntity> ips) {
        return this.test(ips);
    }

    public final boolean test(List<? extends DomainWhiteEntity> ips) {
        if (ips == null || ips.isEmpty()) {
            return false;
        }
        return true;
    }

    public NonEmptyListPredicate() {
        super(1);
    }

}
