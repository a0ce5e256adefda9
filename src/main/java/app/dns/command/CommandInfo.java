/*
 * Value type for one parsed command: a numeric code, a version and an optional argument list.
 * Equality, hashing and text output are all built from these three fields.
 */
package app.dns.command;

import app.text.TextHelper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class CommandInfo {
    public final int commandCode;
    public final long version;
    @Nullable
    public final List<String> args;

    public CommandInfo(int commandCode, long version, @Nullable List<String> args) {
        this.commandCode = commandCode;
        this.version = version;
        this.args = args;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this != o) {
            if (o instanceof CommandInfo) {
                CommandInfo info = (CommandInfo) o;
                // Intrinsics.areEqual treats two null arg lists as equal, so two commands without
                // args compare by code and version alone.
                if (this.commandCode == info.commandCode && this.version == info.version && Intrinsics.areEqual(this.args, info.args)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int commandCode = this.commandCode;
        long version = this.version;
        List<String> args = this.args;
        // This is the usual 31-multiplier hash. The long version is folded by xoring its high and
        // low halves, and null args add 0. For example, code 1, version 2 and no args give
        // (1*31+2)*31 = 1023.
        return (((commandCode * 31) + ((int) (version ^ (version >>> 32)))) * 31) + (args != null ? args.hashCode() : 0);
    }

    @Override
    @NotNull
    public String toString() {
        return TextHelper.newBuilder("CommandInfo(cmd=").append(this.commandCode).append(", version=").append(this.version).append(", args=").append(this.args).append(")").toString();
    }
}
