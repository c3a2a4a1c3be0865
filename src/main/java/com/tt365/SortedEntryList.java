/*
 * Keeps Marker entries sorted ascending by index in a growable array whose live length is size.
 * insert finds each slot with a backward scan and merges a duplicate index by keeping the larger
 * level, so find can binary-search the first size entries.
 */
package com.tt365;

public final class SortedEntryList {
    public Marker[] entries = null;
    public int size = 0;

    public SortedEntryList(int length) {
        // Capacity is at least 1, even for zero or negative lengths.
        this.entries = new Marker[length <= 0 ? 1 : length];
    }

    //return the entry with the given index, null while not found
    public static Marker find(SortedEntryList ary, short section) {
        // With size 0, hi starts at -1, the loop never runs, and null is returned.
        int lo = 0;
        int hi = ary.size - 1;
        int mid;
        Marker ret = null;

        while (lo <= hi) {
            mid = (lo + hi) / 2;
            if (section == ary.entries[mid].index) {
                ret = ary.entries[mid];
                break;
            } else if (section < ary.entries[mid].index) {
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        return ret;
    }

    public static void insert(SortedEntryList ary, Marker entry) {
        int pos = 0;

        // When full, the array grows by 2 slots; for example, capacity 1 with size 1 becomes 3.
        if (ary.size >= ary.entries.length) {
            Marker[] tmp = new Marker[ary.entries.length + 2];
            System.arraycopy(ary.entries, 0, tmp, 0, ary.entries.length);
            ary.entries = tmp;
        }

        // The scan from the end stops at the first smaller index. Example: with indexes [2, 5, 9],
        // inserting 7 stops at 5, so pos is 2 and 9 shifts into slot 3. If every index is larger,
        // pos stays 0.
        for (int i = ary.size - 1; i >= 0; i--) {
            if (entry.index > ary.entries[i].index) {
                pos = 1 + i;
                break;
            } else if (entry.index == ary.entries[i].index) {
                if (entry.level > ary.entries[i].level) {
                    ary.entries[i].level = entry.level;
                }
                return;
            }
        }

        // Entries from pos onward shift one slot right; the growth step above guarantees room for
        // the last one.
        if (pos < ary.size) {
            for (int i = ary.size - 1; i >= pos; i--) {
                ary.entries[i + 1] = ary.entries[i];
            }

            ary.entries[pos] = entry;
            ary.size++;
        } else {
            ary.entries[ary.size++] = entry;
        }
    }

}
