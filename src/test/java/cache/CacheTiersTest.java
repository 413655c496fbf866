package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTiersTest {

    @Test
    public void memoryTierKeepsUntilTtlAndDropsOldestPastLimit() {
        LruTtlCache cache = new LruTtlCache(60_000L, 2);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        assertNull(cache.get("a"));
        assertEquals("3", cache.get("c"));

        LruTtlCache expired = new LruTtlCache(0L, 2);
        expired.put("a", "1");
        assertNull(expired.get("a"));
    }
}
