/*
 * Exercises SparseLongObjectMap in one scenario: bulk inserts that grow the arrays, lookups of
 * present and absent keys, overwriting, deleting by key and by index, reusing a deleted slot,
 * cloning, clearing, and the string form, including a map that holds itself.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SparseLongObjectMapTest {

    @Test
    public void putsGetsRemovesAndGrows() {
        SparseLongObjectMap map = new SparseLongObjectMap(0);
        // Even keys ascending are appended; odd keys descending are inserted between them. Both grow the arrays.
        for (long key = 2; key <= 100; key += 2) {
            map.put(key * 1000000000L, "v" + key);
        }
        for (long key = 99; key > 0; key -= 2) {
            map.put(key * 1000000000L, "v" + key);
        }
        // 50 even keys plus 50 odd keys give 100 entries, and keyAt(0) being the smallest key
        // shows that the keys are kept sorted whatever the insertion order.
        assertEquals(100, map.size());
        assertEquals(1000000000L, map.keyAt(0));
        assertEquals("v37", map.get(37000000000L));
        assertNull(map.get(37L));

        map.put(37000000000L, "new");
        map.delete(1000000000L);
        map.removeAt(map.indexOfKey(2000000000L));
        assertFalse(map.containsKey(1000000000L));
        assertEquals("gone", map.getOrDefault(2000000000L, "gone"));
        // The count is 100 minus the two removed keys, because overwriting key 37 adds no entry.
        assertEquals(98, map.size());
        assertEquals(3000000000L, map.keyAt(0));
        assertEquals("new", map.valueAt(map.indexOfKey(37000000000L)));

        // A key put just before a deleted one takes that slot; the deleted key stays gone.
        map.delete(5000000000L);
        map.put(4500000000L, "between");
        assertEquals("between", map.get(4500000000L));
        assertNull(map.get(5000000000L));
        assertEquals(98, map.size());

        // The copy still holds 98 entries after clear(), so clearing the original must not empty
        // the clone.
        SparseLongObjectMap copy = map.clone();
        map.clear();
        assertTrue(map.isEmpty());
        assertEquals(98, copy.size());
        assertEquals("{}", map.toString());
        // A map that holds itself as a value prints "(this Map)" instead of recursing into its own
        // toString.
        map.put(7, map);
        map.put(9, "x");
        assertEquals("{7=(this Map), 9=x}", map.toString());
    }
}
