/*
 * Maps String keys to values in an array of chained HashEntry buckets, with count holding the
 * number of distinct keys. put rebuilds the table before inserting once count reaches resizeAt,
 * and remove rebuilds it after count falls to threshold; each rebuild sizes the array to
 * max(count, 4) and reinserts every entry. putInternal reports through the replaced field whether
 * the key already existed, which put reads to keep count exact. Only keys and elements are
 * synchronized.
 */
package com.tt365.util;

import java.util.Enumeration;

public final class StringHashtable {

    /**
     * The bucket index is (hash & 0x7FFFFFFF) % buckets.length; clearing the sign bit keeps it
     * non-negative, e.g. hash -5 with 4 buckets lands in bucket 3.
     */
    public HashEntry[] buckets;
    /**
     * Shrink and grow limits, set by rehash to newlen / 4 and 3 * newlen / 4.
     */
    private int threshold;
    private int resizeAt;
    private int count;
    private boolean replaced;
    transient int modCount = 0;

    public StringHashtable() {
        this((byte) 0);
    }

    private StringHashtable(byte unused) {
        initialize(4);
    }

    /**
     * Resets to 4 empty buckets with threshold 1 and resizeAt 3; count restarts at 0.
     */
    private void initialize(int capacity) {
        buckets = new HashEntry[4];
        // shrink the table once count falls to this
        threshold = 1;
        resizeAt = 3;
        count = 0;
    }

    /**
     * Does not change count; the caller must read replaced right after, before another putInternal
     * call overwrites it.
     */
    private Object putInternal(final String key, final Object value) {
        int hash = key.hashCode();
        int idx = (hash & 0x7FFFFFFF) % buckets.length;
        HashEntry entry = buckets[idx];
        while (entry != null) {
            if ((entry.hash == hash) && key.equals(entry.key)) {
                Object oldval = entry.value;
                entry.value = value;
                replaced = true;
                return oldval;
            }
            entry = entry.next;
        }
        replaced = false;
        // The new entry is given the current bucket head and becomes the new head.
        entry = new HashEntry(hash, key, value, buckets[idx]);
        buckets[idx] = entry;
        return null;
    }

    /**
     * Skips the rebuild while threshold < count < resizeAt; otherwise, with count 6, it makes 6
     * buckets, threshold 1 and resizeAt 4. Entries are reinserted through putInternal, which
     * creates new entries, and only then are the old chain entries released.
     */
    private void rehash() {
        if ((count > threshold) && (count < resizeAt)) {
            return;
        }
        HashEntry oldtab[] = buckets;
        int newlen = (count >= 4) ? count : 4;
        int freeBase = (newlen / 4);
        threshold = freeBase;
        resizeAt = (3 * newlen) / 4;
        buckets = new HashEntry[newlen];
        if (oldtab != null) {
            for (int i = 0; i < oldtab.length; i++) {
                if (oldtab[i] == null) {

                } else {
                    HashEntry hashEntry = oldtab[i];
                    while (hashEntry != null) {
                        // next is saved before each step so the walk keeps its place in the old
                        // chain.
                        HashEntry hashEntry1 = hashEntry.next;
                        putInternal(hashEntry.key, hashEntry.value);
                        hashEntry = hashEntry1;
                    }
                }
            }
            for (int j = 0; j < oldtab.length; j++) {
                if (oldtab[j] == null) {

                } else {
                    HashEntry hashEntry = oldtab[j];
                    while (hashEntry != null) {
                        HashEntry hashEntry1 = hashEntry.next;
                        hashEntry.release();
                        hashEntry = hashEntry1;
                    }
                }
            }
        }
    }

    public final int size() {
        return count;
    }

    /**
     * Any Throwable, including the NullPointerException from a null key, yields null, so null
     * means either absent or mapped to null.
     */
    public final Object get(final String key) {
        try {
            int hash = key.hashCode();
            int idx = (hash & 0x7FFFFFFF) % buckets.length;
            HashEntry entry = buckets[idx];
            while (entry != null) {
                if ((entry.hash == hash) && key.equals(entry.key)) {
                    return entry.value;
                }
                entry = entry.next;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * rehash runs before putInternal so the replaced flag read below comes from this key's insert,
     * not from reinsertion. A null key throws NullPointerException.
     */
    public final Object put(final String key, final Object value) {
        if (count >= resizeAt) {
            rehash();
        }
        Object oldval = putInternal(key, value);
        if (replaced) {

        } else {
            // Only a new key raises count; replacing a value keeps it.
            count++;
        }
        return oldval;
    }

    /**
     * Returns the old value, or null when absent; count drops only on a match.
     */
    public final Object remove(final String key) {
        int hash = key.hashCode();
        int idx = (hash & 0x7FFFFFFF) % buckets.length;
        HashEntry e = buckets[idx];
        HashEntry prev = null;
        Object removed = null;
        while (e != null) {
            if ((e.hash != hash) || !key.equals(e.key)) {
                prev = e;
                e = e.next;
            } else {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    buckets[idx] = e.next;
                }
                count--;
                removed = e.value;
                e.release();
                break;
            }
        }
        // Shrinking is checked only when the removed value was non-null; removing one of 2 keys
        // leaves count 1, equal to threshold 1, and rebuilds with 4 buckets.
        if ((removed != null) && (count <= threshold)) {
            rehash();
        }
        return removed;
    }

    /**
     * keys and elements differ only in the 0 or 1 passed; the enumerator is handed the current
     * buckets array, which a later rebuild replaces rather than modifies.
     */
    public final synchronized Enumeration keys() {
        return new EntryEnumerator(this, 0, false, buckets);
    }

    public final synchronized Enumeration elements() {
        return new EntryEnumerator(this, 1, false, buckets);
    }

    /**
     * Releases every entry and empties each bucket, swallowing any Throwable, then always resets
     * through initialize, which also zeroes count.
     */
    public final void clear() {
        try {
            if (buckets == null) {
            } else {
                for (int i = 0; i < buckets.length; i++) {
                    if (buckets[i] == null) {
                        continue;
                    }
                    HashEntry e = null;
                    try {
                        e = buckets[i];
                    } catch (Throwable ex) {
                        e = null;
                    }
                    while (e != null) {
                        HashEntry next = null;
                        try {
                            next = e.next;
                        } catch (Throwable ex) {
                            break;
                        }
                        try {
                            e.release();
                        } catch (Throwable ex) {
                            // Ignore
                        }
                        e = next;
                    }
                    try {
                        buckets[i] = null;
                    } catch (Throwable ex) {
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            // Ignore
        }
        initialize(4);
    }

}
