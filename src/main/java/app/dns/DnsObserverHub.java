package app.dns;

import app.core.common.api.DnsListener;

import c.p.b.f;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class DnsObserverHub implements DnsListener {

    public static final DnsObserverHub INSTANCE;
    /**
     * The list holds weak references, so registered listeners can be garbage collected without
     * being removed; cleared entries are skipped but stay in the list.
     */
    public static final List<WeakReference<DnsListener>> listeners;

    static {
        INSTANCE = new DnsObserverHub();
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onHostsResolved(@NotNull final String s, @NotNull final List<String> list) {
        f.e(s, "host");
        f.e(list, "ips");
        // A CopyOnWriteArrayList lets listeners be added or removed while an event is being
        // dispatched, without a ConcurrentModificationException.
        for (final WeakReference<DnsListener> weakReference : DnsObserverHub.listeners) {
            final DnsListener listener = weakReference.get();
            if (listener != null) {
                listener.onHostsResolved(s, list);
            }
        }
    }

    @Override
    public void onHostsChanged(@NotNull final List<String> list) {
        f.e(list, "hosts");
        for (final WeakReference<DnsListener> weakReference : DnsObserverHub.listeners) {
            final DnsListener listener = weakReference.get();
            if (listener != null) {
                listener.onHostsChanged(list);
            }
        }
    }
}
