/*
 * Fetcher condition that returns the owner's isListExpired, which is true once the last pull is
 * seven or more days old.
 */
package dns.whitelist;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WhiteListExpiryChecker extends Lambda<Boolean> implements Function0<Boolean> {
    public final WhiteDnsLogic owner;

    @Override
    public Boolean invoke() {
        return this.owner.isListExpired();
    }

    public WhiteListExpiryChecker(WhiteDnsLogic owner) {
        super(0);
        this.owner = owner;
    }
}
