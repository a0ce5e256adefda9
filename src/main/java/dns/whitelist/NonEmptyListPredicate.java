/*
 * Condition attached to the whitelist request in WhiteDnsLogic. It accepts a parsed list only when
 * the list is non-null and has at least one entry.
 */
package dns.whitelist;

import com.heytap.httpdns.whilteList.DomainWhiteEntity;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NonEmptyListPredicate extends Lambda<Boolean> implements Function1<List<? extends DomainWhiteEntity>, Boolean> {
    public static final NonEmptyListPredicate INSTANCE = new NonEmptyListPredicate();

    @Override
    public Boolean invoke(List<? extends DomainWhiteEntity> ips) {
        return this.test(ips);
    }

    /**
     * For example, null and an empty list both give false, and a one-entry list gives true.
     */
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
