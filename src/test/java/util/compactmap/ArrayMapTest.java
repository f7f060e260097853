/*
 * Unit tests for ArrayMap, which keeps entry hashes in the int array hashes and keys and values
 * interleaved in the Object array array, with each key at an even slot. The tests cover the Map
 * contract: lookups, null keys and values, colliding hash codes, conditional updates, and equality
 * and hashing against HashMap. They also read the non-private fields to check how the backing
 * arrays grow, shrink and are recycled through static caches for four and eight slots.
 */
package util.compactmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ArrayMapTest {
    /**
     * Maps "k0" up to "k(n-1)" to their index, so any entry can be checked by rebuilding its key.
     */
    private static ArrayMap mapOf(int n) {
        ArrayMap map = new ArrayMap();
        for (int i = 0; i < n; i++) {
            map.put("k" + i, i);
        }
        return map;
    }
    
    @Test
    public void storesAndLooksUpWhileGrowing() {
        ArrayMap map = new ArrayMap();
        assertTrue(map.isEmpty());
        for (int i = 0; i < 20; i++) {
            // put returns the previous value, which is null for each new key.
            assertNull(map.put("k" + i, i));
        }
        assertEquals(20, map.size());
        assertFalse(map.isEmpty());
        for (int i = 0; i < 20; i++) {
            assertEquals(i, map.get("k" + i));
        }
        assertEquals("none", map.getOrDefault("missing", "none"));
        assertFalse(map.containsKey("missing"));
        
        // A null key is stored like any other key.
        map.put(null, "n");
        assertTrue(map.containsKey(null));
        assertEquals("n", map.get(null));
        
        // "Aa" and "BB" have the same hashCode.
        map.put("Aa", 1);
        map.put("BB", 2);
        assertEquals(1, map.get("Aa"));
        assertEquals(2, map.get("BB"));
        assertEquals(1, map.put("Aa", 3));
        assertEquals(3, map.get("Aa"));
        // 20 numbered keys plus null, "Aa" and "BB" make 23; overwriting "Aa" added nothing.
        assertEquals(23, map.size());
    }
    
    @Test
    public void removesAndShrinks() {
        ArrayMap map = mapOf(13);
        // Thirteen entries leave 18 slots, the starting capacity for the shrink check below.
        assertEquals(18, map.hashes.length);
        assertEquals(0, map.remove("k0"));
        assertNull(map.remove("k0"));
        // remove(key, value) removes only when the current value equals the given one.
        assertFalse(map.remove("k1", 2));
        assertTrue(map.remove("k1", 1));
        // removeAt takes an index from indexOfKey and returns the value held there.
        assertEquals(2, map.removeAt(map.indexOfKey("k2")));
        for (int i = 3; i < 9; i++) {
            map.remove("k" + i);
        }
        // Five of a capacity of 18 in use: the arrays shrink to 8.
        assertEquals(4, map.size());
        assertEquals(8, map.hashes.length);
        for (int i = 9; i < 13; i++) {
            assertEquals(i, map.get("k" + i));
        }
        
        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get("k9"));
    }
    
    @Test
    public void updatesConditionally() {
        ArrayMap map = mapOf(2);
        // replace acts only on existing keys, so it never inserts.
        assertEquals(0, map.replace("k0", "a"));
        assertNull(map.replace("missing", "a"));
        assertFalse(map.containsKey("missing"));
        assertFalse(map.replace("k1", 0, "b"));
        assertTrue(map.replace("k1", 1, "b"));
        assertEquals("b", map.get("k1"));
        
        assertEquals("a", map.putIfAbsent("k0", "c"));
        assertNull(map.putIfAbsent("k2", "c"));
        // A key mapped to null counts as absent for putIfAbsent, which stores the new value and
        // returns null.
        map.put("k3", null);
        assertNull(map.putIfAbsent("k3", "d"));
        assertEquals("d", map.get("k3"));
    }
    
    @Test
    public void findsValues() {
        ArrayMap map = mapOf(3);
        map.put("n", null);
        // Shifting an entry index left by one gives the slot of its key in array.
        assertEquals("k2", map.array[map.indexOfValue(2) << 1]);
        assertEquals(-1, map.indexOfValue(7));
        assertTrue(map.containsValue(null));
        assertEquals("n", map.array[map.indexOfValue(null) << 1]);
        assertFalse(mapOf(3).containsValue(null));
    }
    
    @Test
    public void comparesWithOtherMaps() {
        ArrayMap map = mapOf(5);
        map.put("n", null);
        Map<Object, Object> hashMap = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            hashMap.put("k" + i, i);
        }
        hashMap.put("n", null);
        ArrayMap other = mapOf(5);
        other.put("n", null);
        
        // Equality goes by entries, so it holds against an ArrayMap and a HashMap with the same
        // contents, and the hash codes match.
        assertTrue(map.equals(other));
        assertTrue(map.equals(hashMap));
        assertEquals(hashMap.hashCode(), map.hashCode());
        assertEquals(other.hashCode(), map.hashCode());
        
        // First a changed value breaks equality, then a null-valued key swapped for another at the
        // same size.
        other.put("k4", 5);
        assertFalse(map.equals(other));
        hashMap.remove("n");
        hashMap.put("m", null);
        assertFalse(map.equals(hashMap));
        other.put("k4", 4);
        other.remove("n");
        other.put("m", null);
        assertFalse(map.equals(other));
        assertNotEquals(map, "k0");
    }
    
    @Test
    public void prints() {
        ArrayMap map = new ArrayMap();
        assertEquals("{}", map.toString());
        map.put("a", 1);
        // A map holding itself prints "(this Map)" instead of recursing without end.
        map.put("self", map);
        assertEquals("{a=1, self=(this Map)}", map.toString());
    }
    
    @Test
    public void recyclesArraysOfFourAndEight() {
        // One entry fills a four-slot array and five fill an eight-slot one, the two cached sizes.
        for (int n : new int[]{1, 5}) {
            ArrayMap map = mapOf(n);
            Object[] array = map.array;
            int[] hashes = map.hashes;
            // The caches are static and shared by all tests, so only changes relative to the count
            // read here are checked.
            int cached = n == 1 ? ArrayMap.cacheSize4 : ArrayMap.cacheSize8;
            
            // clear hands both arrays to the cache of their size, raising its count by one.
            map.clear();
            assertEquals(cached + 1, n == 1 ? ArrayMap.cacheSize4 : ArrayMap.cacheSize8);
            
            ArrayMap next = mapOf(n);
            // The next map of that size takes back the same array objects, lowering the count
            // again.
            assertSame(array, next.array);
            assertSame(hashes, next.hashes);
            assertEquals(cached, n == 1 ? ArrayMap.cacheSize4 : ArrayMap.cacheSize8);
            assertEquals(n - 1, next.get("k" + (n - 1)));
        }
    }
    
    @Test
    public void binarySearchFindsOrGivesInsertionPoint() {
        int[] hashes = {1, 3, 5, 7};
        // Only the first size entries are searched; a hit returns its index, so 5 gives 2.
        assertEquals(2, ArrayMap.binarySearch(hashes, 4, 5));
        // A miss returns the complement of the insertion point: 4 belongs before 5 at index 2, so
        // ~2.
        assertEquals(~2, ArrayMap.binarySearch(hashes, 4, 4));
        assertEquals(~4, ArrayMap.binarySearch(hashes, 4, 9));
        // With size 0 nothing is searched, giving ~0, which is -1.
        assertEquals(-1, ArrayMap.binarySearch(hashes, 0, 5));
    }
}
