package app.dns;

import c.p.a.a;
import c.p.b.g;

public final class ConfigFlagSupplier extends g implements a<Boolean> {
    public final DnsManager $config;
    public final boolean $forced;


    @Override
    public Boolean invoke() {
        boolean d;
        // A forced call skips the enabled check but still needs the allow flag; otherwise both
        // flags must be set.
        if (this.$forced || this.$config.whiteLogic.isEnabled()) {
            d = this.$config.whiteLogic.isAllowed();
        }
        else {
            d = false;
        }
        return d;
    }

    public ConfigFlagSupplier(final DnsManager $config, final boolean $forced) {
        super(0);
        this.$config = $config;
        this.$forced = $forced;
    }
}
