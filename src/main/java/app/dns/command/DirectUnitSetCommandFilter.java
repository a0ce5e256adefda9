/*
 * Predicate that matches a CommandInfo with the same code and a version no greater than
 * maxVersion. The handler builds it from a code-4 command's own code and version and applies it to
 * the host list before appending that command.
 */
package app.dns.command;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class DirectUnitSetCommandFilter extends Lambda<Boolean> implements Function1<CommandInfo, Boolean> {
    public final int commandCode;
    public final long maxVersion;

    public DirectUnitSetCommandFilter(int commandCode, long maxVersion) {
        super(1);
        this.commandCode = commandCode;
        this.maxVersion = maxVersion;
    }

    @Override
    public Boolean invoke(CommandInfo info) {
        Intrinsics.checkNotNullParameter(info, "it");
        if (info.commandCode != this.commandCode || info.version > this.maxVersion) {
            return false;
        }
        return true;
    }
}
