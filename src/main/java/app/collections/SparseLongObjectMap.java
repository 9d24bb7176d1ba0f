/*
 * Maps long keys to objects using two parallel arrays kept sorted by key, so lookups are binary
 * searches over the first count slots. Deletions do not shift entries: they put the shared
 * tombstone in the value slot and set garbage, and compact() later squeezes the tombstones out.
 * keyAt, valueAt, indexOfKey and size compact first, so the indices they work with agree with each
 * other until the next change. put appends in place when the key is larger than the last one;
 * otherwise it defers to insert, which shifts entries to keep the order.
 */
package app.collections;

/**
 * An implementation of a sparse vector, indexed by longs, and containing Objects.
 */
public class SparseLongObjectMap implements Cloneable {
    /**
     * Sentinel stored in values to mark a deleted slot, compared by identity; being private and
     * freshly made, no caller value can equal it.
     */
    private static final Object tombstone = new Object();

    /**
     * Set when a tombstone may sit among the first count slots; cleared by compact() and clear().
     */
    private boolean garbage = false;
    private long[]    keys;
    private Object[] values;
    /**
     * Slots in use, tombstones included until compaction; slots from count onward carry no
     * meaning.
     */
    private int      count;

    public SparseLongObjectMap() {
        this(10);
    }   // constructor

    public SparseLongObjectMap(int initialCapacity) {
        // A capacity of 0 shares the ArrayHelpers empty arrays. They are never written, because
        // the first put or insert sees count >= keys.length and allocates new arrays first.
        if (initialCapacity == 0) {
            this.keys = ArrayHelpers.EMPTY_LONGS;
            this.values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayHelpers.idealCapacity(initialCapacity);
            this.keys = new long[initialCapacity];
            this.values = new Object[initialCapacity];
        }
    }   // constructor

    /**
     * Slides every live entry down over the tombstones while keeping their order. For example,
     * keys [1,3,5] with 3 tombstoned become [1,5] with count 2. Slots that entries moved out of
     * are nulled so they drop their references.
     */
    private void compact() {
        int count = this.count;
        long[] keys = this.keys;
        Object[] values = this.values;
        int place = 0;
        for (int cursor = 0; cursor < count; ++cursor) {
            Object value = values[cursor];
            if (value != tombstone) {
                if (cursor != place) {
                    keys[place] = keys[cursor];
                    values[place] = value;
                    values[cursor] = null;
                }
                ++place;
            }
        }
        this.garbage = false;
        this.count = place;
    }   // method compact

    public void put(long key, Object value) {
        int count = this.count;
        // A key at or below the last key cannot be appended without breaking the sort, so it goes
        // through insert, which also handles an existing key. With keys [2,7], put(9) appends,
        // put(7) overwrites and put(4) shifts 7 up.
        if (count != 0 && key <= this.keys[count - 1])
            insert(key, value);
        else {
            // Compaction is tried only when the arrays are full, since freeing tombstoned slots
            // may avoid growing.
            if (this.garbage && count >= this.keys.length)
                compact();
            // Re-read because compact() may have lowered count.
            count = this.count;
            if (count >= this.keys.length) {
                // Grows to ArrayHelpers.idealCapacity(count + 1), copying the whole old arrays.
                int expandedSize = ArrayHelpers.idealCapacity(count + 1);
                long[] n_keys = new long[expandedSize];
                Object[] n_values = new Object[expandedSize];
                System.arraycopy(this.keys, 0, n_keys, 0, this.keys.length);
                System.arraycopy(this.values, 0, n_values, 0, this.values.length);
                this.keys = n_keys;
                this.values = n_values;
            }
            this.keys[count] = key;
            this.values[count] = value;
            this.count = count + 1;
        }
    }   // method put

    public void clear() {
        // Values are nulled so the map drops its references; keys are left, since slots past count
        // are ignored.
        int count = this.count;
        Object[] values = this.values;
        for (int cursor = 0; cursor < count; cursor++)
            values[cursor] = null;
        this.count = 0;
        this.garbage = false;
    }   // method clear

    @Override
    public SparseLongObjectMap clone() {
        SparseLongObjectMap clone = null;
        try {
            clone = (SparseLongObjectMap) super.clone();
            // The arrays are copied so puts and deletes on the clone leave this map alone; the
            // stored value objects themselves are shared.
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }   // method clone

    public boolean containsKey(long key) {
        return indexOfKey(key) >= 0;
    }   // method containsKey

    public Object get(long key) {
        return getOrDefault(key, null);
    }   // method get

    public Object getOrDefault(long key, Object defaultValue) {
        // Does not compact. A deleted key is still found by the search, so the tombstone check
        // turns it into defaultValue.
        int index = ArrayHelpers.binarySearch(this.keys, this.count, key);
        if (index >= 0 && this.values[index] != tombstone)
            return this.values[index];
        return defaultValue;
    }   // method getOrDefault

    public int indexOfKey(long key) {
        // Compacting first makes the returned index line up with keyAt and valueAt, which also
        // compact.
        if (this.garbage)
            compact();
        return ArrayHelpers.binarySearch(this.keys, this.count, key);
    }   // method indexOfKey

    public boolean isEmpty() {
        return size() == 0;
    }   // method isEmpty

    public long keyAt(int index) {
        if (this.garbage)
            compact();
        return this.keys[index];
    }   // method keyAt

    public void insert(long key, Object value) {
        int i = ArrayHelpers.binarySearch(this.keys, this.count, key);
        // An existing key, tombstoned or not, is overwritten in place, which also revives a
        // deleted entry.
        if (i >= 0) {
            this.values[i] = value;
            return;
        }
        // The search's negative result is complemented back into the insertion point, the first
        // slot whose key is larger.
        i = ~i;
        // A tombstone at the insertion point has a larger key and the slot before it a smaller
        // one, so reusing it keeps the order without shifting. With keys [1,3,5] and 3 deleted,
        // inserting 2 lands on the tombstone at slot 1 and the keys become [1,2,5].
        if (i < this.count && this.values[i] == tombstone) {
            this.keys[i] = key;
            this.values[i] = value;
            return;
        }
        // Compaction moves entries, so the insertion point has to be searched again afterwards.
        if (this.garbage && this.count >= this.keys.length) {
            compact();
            i = ~ArrayHelpers.binarySearch(this.keys, this.count, key);
        }
        if (this.count >= this.keys.length) {
            int expandedSize = ArrayHelpers.idealCapacity(this.count + 1);
            long[] n_keys = new long[expandedSize];
            Object[] n_values = new Object[expandedSize];
            System.arraycopy(this.keys, 0, n_keys, 0, this.keys.length);
            System.arraycopy(this.values, 0, n_values, 0, this.values.length);
            this.keys = n_keys;
            this.values = n_values;
        }
        // Shifts the tail one slot to the right to open slot i; this is skipped when inserting at
        // the end.
        if (this.count - i != 0) {
            System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
            System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
        }
        this.keys[i] = key;
        this.values[i] = value;
        ++this.count;
    }   // method insert

    public void delete(long key) {
        int i = ArrayHelpers.binarySearch(this.keys, this.count, key);
        // Only marks the slot, and count stays as it is until the next compaction. Deleting an
        // absent or already deleted key changes nothing.
        if (i >= 0 && this.values[i] != tombstone) {
            this.values[i] = tombstone;
            this.garbage = true;
        }
    }   // method delete

    public void removeAt(int index) {
        // The index addresses the arrays as they stand, without compacting first.
        if (this.values[index] != tombstone) {
            this.values[index] = tombstone;
            this.garbage = true;
        }
    }   // method removeAt

    public int size() {
        if (this.garbage)
            compact();
        return this.count;
    }   // method size

    public Object valueAt(int index) {
        if (this.garbage)
            compact();
        return this.values[index];
    }   // method valueAt

    @Override
    public String toString() {
        // The size() call compacts, so count and the keyAt/valueAt calls in the loop see the same
        // entries.
        if (this.size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(this.count * 28);
        buffer.append('{');
        int i = 0;
        while (i < this.count) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = this.keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = this.valueAt(i);
            // A map stored as its own value is printed as a label instead of calling its own
            // toString again.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
            ++i;
        }
        buffer.append('}');
        return buffer.toString();
    }   // method toString
}   // class SparseLongObjectMap
