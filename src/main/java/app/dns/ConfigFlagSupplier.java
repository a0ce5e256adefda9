/*
 * Supplies a Boolean on demand from the DnsManager's whiteLogic: it returns isAllowed when the
 * forced flag is set or whiteLogic is enabled, and false otherwise.
 */
package app.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConfigFlagSupplier extends Lambda<Boolean> implements Function0<Boolean> {
    public final DnsManager dnsManager;
    public final boolean forced;


    @Override
    public Boolean invoke() {
        boolean allowed;
        // Forced skips only the enabled check; isAllowed still decides the result.
        if (this.forced || this.dnsManager.whiteLogic.isEnabled()) {
            allowed = this.dnsManager.whiteLogic.isAllowed();
        }
        else {
            allowed = false;
        }
        return allowed;
    }

    public ConfigFlagSupplier(final DnsManager dnsManager, final boolean forced) {
        super(0);
        this.dnsManager = dnsManager;
        this.forced = forced;
    }
}
