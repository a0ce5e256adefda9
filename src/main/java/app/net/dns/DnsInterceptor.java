/*
 * Defines one DNS interception step: given a chain, return a non-null response or throw
 * UnknownHostException; Chain declares no members.
 */
package app.net.dns;

import net.rentarex.Response2;

import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;

public interface DnsInterceptor {
    @NotNull Response2 intercept(@NotNull Chain chain) throws UnknownHostException;
    public interface Chain {}
}
