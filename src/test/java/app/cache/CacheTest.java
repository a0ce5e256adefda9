/*
 * Tests the caching query types against an in-memory CacheCore and a scripted loader. Each test
 * queues result lists in answers and passes next as the loader, so runs counts how many times a
 * query really loaded. CachedQueryImpl and FallbackQueryImpl get the single-thread executor, which
 * stop shuts down after each test. The last test reads ServiceRegistry's services map directly to
 * see what register kept.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class CacheTest {
    /** The caller's cache: a plain map, as CacheCore's callers hand one in. */
    static final class MapCore implements CacheCore<String> {
        /**
         * put stores a copy of the list it is given. get returns an empty list for an unknown key,
         * so through get a missing entry looks the same as a stored empty list; contains tells the
         * two apart.
         */
        final Map<String, List<String>> map = new HashMap<>();

        public void put(String key, List<? extends String> data) {
            map.put(key, new ArrayList<>(data));
        }

        public List<String> get(String key) {
            return map.containsKey(key) ? map.get(key) : Collections.<String>emptyList();
        }

        public void remove(String key) {
            map.remove(key);
        }

        public boolean contains(String key) {
            return map.containsKey(key);
        }
    }

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final MapCore core = new MapCore();
    final List<List<String>> answers = new ArrayList<>();
    int runs;

    /**
     * Hands out the queued answers in order and counts each call. One call more than was queued
     * throws IndexOutOfBoundsException, so an unexpected extra load fails the test.
     */
    List<String> next() {
        return answers.get(runs++);
    }

    @After
    public void stop() {
        executor.shutdown();
    }

    @Test
    public void cachedQueryStoresNonEmptyResultsAndRerunsEmptyOnes() {
        // Trace: the first get loads an empty list, which is not stored. The second get loads
        // again, gets [a] and stores it under "k". The third get is answered from core, so runs
        // stays 2 and [b] is never used.
        answers.addAll(Arrays.asList(Collections.<String>emptyList(), Arrays.asList("a"), Arrays.asList("b")));
        CachedQuery<String> query = new CachedQueryImpl<>(core, this::next, executor).withKey("k");
        assertTrue(query.get().isEmpty());
        assertEquals(Arrays.asList("a"), query.get());
        assertEquals(Arrays.asList("a"), query.get());
        assertEquals(2, runs);
        assertEquals(Arrays.asList("a"), core.get("k"));
    }

    @Test
    public void cachedQueryWithoutKeyRunsEveryTime() {
        answers.addAll(Arrays.asList(Arrays.asList("a"), Arrays.asList("b")));
        // With no withKey call, each get runs the loader and nothing is written to core.
        CachedQuery<String> query = new CachedQueryImpl<>(core, this::next, executor);
        assertEquals(Arrays.asList("a"), query.get());
        assertEquals(Arrays.asList("b"), query.get());
        assertTrue(core.map.isEmpty());
    }

    @Test
    public void fallbackQueryLoadsUnderTheKeyGivenToGet() {
        answers.addAll(Arrays.asList(Collections.<String>emptyList(), Arrays.asList("a")));
        FallbackQuery<String> query = new FallbackQueryImpl<>(core, this::next, executor);
        // With no key set, get("") returns empty without loading (runs is still 0). After
        // withKey("k"), results are stored under the key passed to get ("other"), not under "k".
        assertTrue(query.get("").isEmpty());
        assertEquals(0, runs);
        query.withKey("k");
        assertTrue(query.get("other").isEmpty());
        assertEquals(Arrays.asList("a"), query.get("other"));
        assertEquals(Arrays.asList("a"), query.get("other"));
        assertEquals(2, runs);
        assertEquals(Arrays.asList("a"), core.get("other"));
        assertTrue(core.get("k").isEmpty());
    }

    @Test
    public void serviceRegistryStoresByClassNameAndRefusesWrongType() {
        ServiceRegistry registry = new ServiceRegistry();
        // Registering the same class again replaces the earlier value, and a null value leaves the
        // entry alone. The raw Class cast lets Integer.class be paired with a String at compile
        // time, so the check that throws happens at run time.
        registry.register(CharSequence.class, "first");
        registry.register(CharSequence.class, "second");
        registry.register(CharSequence.class, null);
        assertSame("second", registry.services.get(CharSequence.class.getName()));
        assertEquals(1, registry.services.size());
        assertThrows(IllegalArgumentException.class, () -> registry.register((Class) Integer.class, "text"));
    }
}
