/*
 * Orders CommandInfo objects only by their version fields, handing both to b0.q; any other element
 * type fails the casts.
 */
package app.dns.command;

import com.obrenix.adengine.lk_sdk.b0;

import java.util.Comparator;

public final class CommandInfoComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T first, T second) {
        return b0.q(((CommandInfo) first).version, ((CommandInfo) second).version);
    }
}
