/*
 * Checks that the DnsObserverHub singleton passes both onResult and onResults to each listener
 * held in its static list of weak references, and skips references whose target is gone.
 */
package app.dns;

import static org.junit.Assert.assertEquals;

import app.net.callback.ResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DnsObserverHubTest {
    final List<String> heard = new ArrayList<>();
    /**
     * Records each callback as text, so a single list comparison checks both the contents and the
     * order of delivery.
     */
    final ResultListener listener = new ResultListener() {
        public void onResult(String host, List<String> data) {
            heard.add(host + "=" + data);
        }

        public void onResults(List<String> result) {
            heard.add("all=" + result);
        }
    };

    @After
    public void clear() {
        // The listener list is static and outlives a test, so it has to be emptied here.
        DnsObserverHub.listeners.clear();
    }

    @Test
    public void dispatchesToLiveListenersAndSkipsClearedOnes() {
        DnsObserverHub.listeners.add(new WeakReference<>(listener));
        // A WeakReference to null acts like a cleared reference. The dispatches below must not
        // call it or fail on it.
        DnsObserverHub.listeners.add(new WeakReference<>(null));
        DnsObserverHub.INSTANCE.onResult("h", Arrays.asList("10.0.0.1"));
        DnsObserverHub.INSTANCE.onResults(Arrays.asList("h"));
        assertEquals(Arrays.asList("h=[10.0.0.1]", "all=[h]"), heard);
    }
}
