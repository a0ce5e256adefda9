package app.dns.command;

import c.p.a.l;
import c.p.b.g;

/**
 * Matches earlier command 4 entries, meaning the same code at or below maxVersion. The handler
 * removes these so only the newest command of that code stays.
 */
public final class DirectUnitSetCommandFilter extends g implements l<CommandInfo, Boolean> {
    public final int commandCode;
    public final long maxVersion;

    public DirectUnitSetCommandFilter(int commandCode, long maxVersion) {
        super(1);
        this.commandCode = commandCode;
        this.maxVersion = maxVersion;
    }

    @Override
    public Boolean invoke(CommandInfo info) {
        c.p.b.f.e(info, "it");
        if (info.commandCode != this.commandCode || info.version > this.maxVersion) {
            return false;
        }
        return true;
    }
}
