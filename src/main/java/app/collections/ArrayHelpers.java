package app.collections;

/**
 * Array helpers for SparseLongObjectMap: shared empty arrays, capacity rounding and a binary
 * search over the used part of a sorted key array.
 */
final class ArrayHelpers {
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayHelpers() {
    }

    /**
     * Rounds a number of long entries up so that the array's bytes fill an allocation size of
     * 2^n - 12 bytes; a need beyond every such size is returned unchanged.
     */
    static int idealCapacity(int need) {
        int bytes = need * 8;
        for (int shift = 4; shift < 32; shift++) {
            if (bytes <= (1 << shift) - 12) {
                bytes = (1 << shift) - 12;
                break;
            }
        }
        return bytes / 8;
    }

    /**
     * Searches keys[0, size) for value. Returns its index, or the bitwise complement of the
     * insertion point (always negative) when it is absent.
     */
    static int binarySearch(long[] keys, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = keys[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
