/*
 * Relays each ResultListener callback it receives to every listener held in a shared static list
 * of weak references. Entries whose listener has been garbage collected are skipped by these loops
 * rather than removed.
 */
package app.dns;

import app.net.callback.ResultListener;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class DnsObserverHub implements ResultListener {

    public static final DnsObserverHub INSTANCE;
    /**
     * Copy-on-write, so the loops walk a snapshot and other threads can add or remove entries
     * while a callback is being delivered.
     */
    public static final List<WeakReference<ResultListener>> listeners;

    static {
        INSTANCE = new DnsObserverHub();
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onResult(@NotNull final String host, @NotNull final List<String> ips) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(ips, "ips");
        for (final WeakReference<ResultListener> weakReference : DnsObserverHub.listeners) {
            // A null referent means the listener was collected; this loop passes over it and
            // leaves the stale entry in the list.
            final ResultListener listener = weakReference.get();
            if (listener != null) {
                listener.onResult(host, ips);
            }
        }
    }

    @Override
    public void onResults(@NotNull final List<String> hosts) {
        Intrinsics.checkNotNullParameter(hosts, "hosts");
        for (final WeakReference<ResultListener> weakReference : DnsObserverHub.listeners) {
            final ResultListener listener = weakReference.get();
            if (listener != null) {
                listener.onResults(hosts);
            }
        }
    }
}
