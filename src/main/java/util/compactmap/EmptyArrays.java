/*
 * Shared zero-length int and Object arrays, reusable as empty storage.
 */
package util.compactmap;

public class EmptyArrays {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
}
