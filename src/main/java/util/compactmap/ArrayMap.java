/*
 * Maps keys to values using two parallel arrays. hashes holds key hash codes sorted ascending, and
 * array holds each key at index 2i with its value at 2i+1, so a lookup binary-searches the hash
 * and then scans neighbours with equal hashes. Insertions and removals shift both arrays together
 * and grow or shrink them. Discarded arrays of capacity 4 or 8 go into two static free lists,
 * guarded by the class lock, for allocArrays to reuse. Null keys are stored with hash 0. Mutators
 * compare count before and after their work and throw ConcurrentModificationException when it
 * changed.
 */
package util.compactmap;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap {
    /**
     * This is the smallest capacity a map grows to. Capacities 4 and 8 are the only ones recycled.
     */
    private static final int BASE_SIZE = 4;
    /**
     * Each free list keeps at most this many arrays, and further discarded arrays are dropped.
     */
    private static final int CACHE_SIZE = 10;
    /**
     * Head of a singly linked free list. Each cached Object[] holds the next cached array in slot
     * 0 and its paired int[] in slot 1, and cacheSize4 counts the entries. The cache8 pair works
     * the same way for capacity 8.
     */
    public static Object[] cache4 = null;
    public static int cacheSize4 = 0;
    public static Object[] cache8 = null;
    public static int cacheSize8 = 0;
    
    /**
     * Keys and values are interleaved, so this array's length is twice hashes.length.
     */
    public Object[] array = EmptyArrays.EMPTY_OBJECTS;
    public int[] hashes = EmptyArrays.EMPTY_INTS;
    
    public int count = 0;
    
    /**
     * Returns the index of some entry with this hash, or the complement of the insertion point.
     * For example, with hashes [3,7,9] and key 8: mid 1 (7<8) sets low to 2, mid 2 (9>8) sets high
     * to 1, the loop ends, and the result is ~2 = -3. Only the first count entries are searched.
     */
    public static int binarySearch(
        int[] hashes,
        int count,
        int key
    ) {
        int low = 0;
        int high = count - 1;
        
        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if the sum overflows.
            int mid = (low + high) >>> 1;
            
            int midVal;
            try {
                midVal = hashes[mid];
            } catch (ArrayIndexOutOfBoundsException ex) {
                // an index past the array means the map was changed concurrently
                throw new ConcurrentModificationException();
            }
            
            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        
        return ~low;
    }
    
    /**
     * Pushes a discarded pair onto the free list for its capacity while that list holds fewer than
     * CACHE_SIZE arrays; other capacities are dropped. N is the number of live entries, so only
     * slots 2 to 2N-1 need clearing. Slots 0 and 1 then take the list link and the hashes.
     */
    public static void recycle(
        int[] ohashes,
        Object[] oarray,
        int N
    ) {
        if (ohashes.length == 8) {
            synchronized (ArrayMap.class) {
                if (cacheSize8 < CACHE_SIZE) {
                    oarray[0] = cache8;
                    oarray[1] = ohashes;
                    for (int i=(N<<1)-1; i>=2; i--) {
                        oarray[i] = null;
                    }
                    cache8 = oarray;
                    cacheSize8++;
                }
            }
        } else if (ohashes.length == BASE_SIZE) {
            synchronized (ArrayMap.class) {
                if (cacheSize4 < CACHE_SIZE) {
                    oarray[0] = cache4;
                    oarray[1] = ohashes;
                    for (int i=(N<<1)-1; i>=2; i--) {
                        oarray[i] = null;
                    }
                    cache4 = oarray;
                    cacheSize4++;
                }
            }
        }
    }
    
    /**
     * Installs empty arrays of the given capacity, popping a cached pair for 4 or 8 when one is
     * available. Contents are not preserved, so callers keep the old arrays and copy from them.
     * The link slots of a popped array are nulled so they never look like keys or values.
     */
    public final void allocArrays(int size) {
        if (size==8) {
            synchronized (ArrayMap.class) {
                if (cache8 != null) {
                    Object[] array = cache8;
                    this.array = array;
                    cache8 = (Object[])array[0];
                    hashes = (int[])array[1];
                    array[1] = array[0] = null;
                    cacheSize8--;
                    return;
                }
            }
        } else if (size==BASE_SIZE) {
            synchronized (ArrayMap.class) {
                if (cache4 != null) {
                    Object[] array = cache4;
                    this.array = array;
                    cache4 = (Object[])array[0];
                    hashes = (int[])array[1];
                    array[1] = array[0] = null;
                    cacheSize4--;
                    return;
                }
            }
        }
        
        hashes = new int[size];
        array = new Object[size<<1];
    }
    
    /**
     * The arrays are detached before they are recycled, so the map is already empty while the old
     * storage is cleared. A count above zero afterwards means another thread added entries in the
     * meantime.
     */
    public final void clear() {
        int n = count;
        
        if (n > 0) {
            final int [] ohashes = hashes;
            final Object[] oarray = array;
            
            hashes = EmptyArrays.EMPTY_INTS;
            array = EmptyArrays.EMPTY_OBJECTS;
            count = 0;
            
            recycle(ohashes, oarray, n);
        }
        
        if (count > 0) {
            throw new ConcurrentModificationException();
        }
    }
    
    public final boolean containsKey(
        Object key
    ) {
        return indexOfKey(key)>=0;
    }
    
    public final boolean containsValue(
        Object value
    ) {
        return indexOfValue(value)>=0;
    }
    
    /**
     * Finds key among entries whose hash equals hash. The search can land anywhere in a run of
     * equal hashes, so the run is scanned forward, then backward. On a miss inside a run, it
     * returns ~end, one past the run, so put places new colliding keys after the existing ones.
     * key must be non-null.
     */
    public final int indexOf(
        int hash,
        Object key
    ) {
        final int N = count;
        
        if (N==0) {
            return -1;
        }
        
        int index = binarySearch(hashes, N, hash);
        if (index < 0) {
            return index;
        }
        
        if (key.equals(array[index<<1])) {
            return index;
        }
        
        int end;
        
        for (end=index+1; end< N && hashes[end]==hash; end++) {
            if (key.equals(array[end<<1])) {
                return end;
            }
        }
        
        for (int i=index-1; i>=0 && hashes[i]==hash; i--) {
            if (key.equals(array[i<<1])) {
                return i;
            }
        }
        
        return ~end;
    }
    
    public final int indexOfKey(
        Object key
    ) {
        return key==null ? indexOfNull() : indexOf(key.hashCode(), key);
    }
    
    /**
     * Equal to another ArrayMap or to any Map that has the same size and, for each key here, an
     * equal value. A null value also requires the key to be present in the other map. A
     * NullPointerException or ClassCastException from the other map's lookups makes the result
     * false.
     */
    @Override
    public final boolean equals(
        Object obj
    ) {
        if (this==obj) {
            return true;
        }
        
        if (obj instanceof ArrayMap) {
            ArrayMap map = (ArrayMap)obj;
            
            if (count != map.count) {
                return false;
            }
            
            try {
                for (int i=0; i<count; i++) {
                    Object key = array[i<<1];
                    Object mine = valueAt(i);
                    Object theirs = map.getOrDefault(key, null);
                    
                    if (mine==null) {
                        if(theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
            
            return true;
        }
        
        if (obj instanceof Map) {
            Map map = (Map)obj;
            
            if (count != map.size()) {
                return false;
            }
            
            try {
                for (int i=0; i<count; i++) {
                    Object key = array[i<<1];
                    Object mine = valueAt(i);
                    Object theirs = map.get(key);
                    
                    if (mine==null) {
                        if (theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Same search as indexOf with hash 0. Non-null keys whose hashCode is 0 share the run and are
     * skipped, because matching here is by identity with null.
     */
    public final int indexOfNull() {
        final int N = count;
        
        if (N==0) {
            return -1;
        }
        
        int index = binarySearch(hashes, N, 0);
        
        if (index<0) {
            return index;
        }
        
        if (null==array[index<<1]) {
            return index;
        }
        
        int end;
        
        for (end=index+1; end<N && hashes[end]==0; end++) {
            if (null==array[end<<1]) {
                return end;
            }
        }
        
        for (int i = index-1; i>=0 && hashes[i]==0; i--) {
            if (null==array[i<<1]) {
                return i;
            }
        }
        
        return ~end;
    }
    
    /**
     * A linear scan over the odd slots. Duplicate values report the lowest entry index.
     */
    public final int indexOfValue(
        Object value
    ) {
        final int N = count*2;
        final Object[] array = this.array;
        
        if (value==null) {
            for (int i=1; i<N; i+=2) {
                if (array[i]==null) {
                    return i>>1;
                }
            }
        } else {
            for (int i=1; i<N; i+=2) {
                if (value.equals(array[i])) {
                    return i>>1;
                }
            }
        }
        return -1;
    }
    
    public final Object get(
        Object key
    ) {
        return getOrDefault(key, null);
    }
    
    /**
     * A stored null value comes back as null, not as defaultValue, because only the presence of
     * the key is checked.
     */
    public final Object getOrDefault(
        Object key,
        Object defaultValue
    ) {
        int index = indexOfKey(key);
        return index >= 0 ? array[(index<<1)+1] : defaultValue;
    }
    
    /**
     * index is not range-checked. The local count holds the new size, and the field is written
     * only at the end, after checking that it still equals n.
     */
    public final Object removeAt(
        int index
    ) {
        final Object[] array = this.array;
        final int x = index<<1;
        final Object old = array[x+1];
        final int n = count;
        int count;
        
        // Removing the last entry sends the arrays to the cache and switches to the shared empty
        // arrays.
        if (n<=1) {
            final int[] ohashes = hashes;
            final Object[] oarray = array;
            
            recycle(ohashes, oarray, n);
            
            hashes = EmptyArrays.EMPTY_INTS;
            this.array = EmptyArrays.EMPTY_OBJECTS;
            
            count = 0;
        } else {
            count = n-1;
            
            final int[] ohashes = hashes;
            
            int osize = ohashes.length;
            
            // Shrinks when the capacity exceeds 8 and less than a third is used. Capacity 24 with
            // n 7 reallocates to 8, and capacity 30 with n 9 reallocates to 13 (9 + 4). The
            // entries before and after index are copied separately, so the removed slot is
            // skipped.
            if (osize > 8 && n<osize/3) {
                allocArrays(n > 8 ? n+(n>>1) : 8);
                
                if (n!=this.count) {
                    throw new ConcurrentModificationException();
                }
                
                if (index>0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(array, 0, this.array, 0, x);
                }
                
                if (index<count) {
                    System.arraycopy(ohashes, index+1, hashes, index, count-index);
                    System.arraycopy(array, (index+1)<<1, this.array, x, (count-index)<<1);
                }
            } else {
                // Otherwise, later entries shift left in place, and the freed last pair is nulled
                // so the old key and value are not held.
                if (index<count) {
                    System.arraycopy(ohashes, index+1, ohashes, index, count-index);
                    System.arraycopy(array, (index+1)<<1, array, x, (count-index)<<1);
                }
                
                array[count<<1] = null;
                array[(count<<1)+1] = null;
            }
        }
        
        if (n!=this.count) {
            throw new ConcurrentModificationException();
        }
        
        this.count = count;
        
        return old;
    }
    
    /**
     * Sums, for each entry, the key hash XOR the value hash. This is the formula Map uses, so
     * equal maps of either kind hash alike. The stored key hash is reused instead of calling
     * hashCode again.
     */
    @Override
    public final int hashCode() {
        final int[] ohashes = hashes;
        final Object[] oarray = array;
        int result = 0;
        
        final int N = count;
        
        for (int i = 0, v = 1; i < N; i++, v += 2) {
            Object obj = oarray[v];
            final int hashCode = obj == null ? 0 : obj.hashCode();
            result += hashCode ^ ohashes[i];
        }
        
        return result;
    }
    
    public final Object valueAt(
        int index
    ) {
        return array[(index<<1)+1];
    }
    
    public final boolean isEmpty() {
        return count<=0;
    }
    
    public final Object put(
        Object key,
        Object value
    ) {
        final int N = count;
        final int hash;
        
        int index;
        
        if (key==null) {
            hash = 0;
            index = indexOfNull();
        } else {
            hash = key.hashCode();
            index = indexOf(hash, key);
        }
        
        if (index>=0) {
            index = (index<<1)+1;
            final Object[] array = this.array;
            final Object old = array[index];
            array[index] = value;
            
            return old;
        }
        
        index = ~index;
        
        final int[] ohashes = hashes;
        
        // When full, capacity grows from 0 to 4, from 4 to 8, and from 8 upward by half, for
        // example 8 to 12 and 12 to 18. recycle clears the old slots, so it has to run after the
        // copy.
        if (N >= ohashes.length) {
            final Object[] oarray = array;
            
            allocArrays(
                N >= 8 ? (N + (N >> 1)) : (N >= BASE_SIZE ? 8 : BASE_SIZE)
            );
            
            if (this.count!=N) {
                throw new ConcurrentModificationException();
            }
            
            if (hashes.length > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                System.arraycopy(oarray, 0, array, 0, oarray.length);
            }
            
            recycle(ohashes, oarray, N);
        }
        
        // Later entries shift right by one to open the slot. hashes stays sorted because index
        // came from the failed search.
        if (index<N) {
            System.arraycopy(hashes, index, hashes, 1+index, N-index);
            System.arraycopy(array, index<<1, array, (index+1)<<1, (this.count-index)<<1);
        }
        
        if (N==this.count && index< hashes.length) {
            hashes[index] = hash;
            array[index<<1] = key;
            array[(index<<1)+1] = value;
            this.count++;
            return null;
        }
        
        throw new ConcurrentModificationException();
    }
    
    public final Object putIfAbsent(
        Object key,
        Object val
    ) {
        // A key mapped to null counts as absent here, so its value is replaced. An existing
        // non-null value is returned unchanged.
        Object old = getOrDefault(key,null);
        
        return old==null ? put(key, val) : old;
    }
    
    public final Object remove(
        Object key
    ) {
        int index = indexOfKey(key);
        
        return index>=0 ? removeAt(index) : null;
    }
    
    public final Object replace(
        Object key,
        Object val
    ) {
        // Changes only an existing mapping. It returns null both when the key is absent and when
        // the old value was null.
        int index = indexOfKey(key);
        
        if (index>=0) {
            index = (index<<1)+1;
            final Object[] oarray = array;
            final Object oval = oarray[index];
            oarray[index] = val;
            
            return oval;
        }
        
        return null;
    }
    
    public final int size() {
        return count;
    }
    
    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        
        // Reserves about 28 characters per entry. A key or value that is this map prints as "(this
        // Map)", so the output does not recurse into itself.
        StringBuilder buffer = new StringBuilder(count*28);
        
        buffer.append('{');
        
        for (int i=0; i<count; i++) {
            if (i>0) {
                buffer.append(", ");
            }
            
            Object key = array[(i<<1)];
            
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            
            buffer.append('=');
            
            Object value = valueAt(i);
            
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        
        buffer.append('}');
        
        return buffer.toString();
    }
    
    public final boolean remove(
        Object key,
        Object value
    ) {
        // Removes the entry only when the current value matches by identity or by equals. A null
        // argument matches only a stored null.
        int index = indexOfKey(key);
        
        if (index>=0) {
            Object mapValue = valueAt(index);
            
            if (value==mapValue || value != null && value.equals(mapValue)) {
                removeAt(index);
                return true;
            }
        }
        
        return false;
    }
    
    public final boolean replace(
        Object key,
        Object oldValue,
        Object newValue
    ) {
        // Replaces the value only when the current value matches oldValue by identity or by
        // equals. Otherwise it returns false and changes nothing.
        int index = indexOfKey(key);
        
        if (index>=0) {
            Object mapValue = valueAt(index);
            
            if (mapValue==oldValue || oldValue != null && oldValue.equals(mapValue)) {
                index = (index<<1)+1;
                final Object[] oarray = array;
                final Object oval = oarray[index];
                oarray[index] = newValue;
                
                return true;
            }
        }
        
        return false;
    }
}
