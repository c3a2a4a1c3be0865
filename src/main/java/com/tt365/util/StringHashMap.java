/*
 * Maps String keys to String values by separate chaining over a bucket array, with each entry
 * caching its key's hash. put and remove track the entry count and call rehash, which rebuilds the
 * table when the count reaches the high mark or falls to the low mark and sets new marks from the
 * current count. A null key throws from hashCode: get catches this and returns null, while put and
 * remove let it propagate.
 */
package com.tt365.util;

public final class StringHashMap
{
  /**
   * Incremented only when putEntry adds a new entry, so put can tell an insert from an overwrite.
   */
  private transient int modCount = 0;
  public StringHashMapEntry[] table = new StringHashMapEntry[4];

  private int lowWater = 1;
  /**
   * The initial marks of 1 and 3 match the four-slot table that rehash falls back to.
   */
  private int highWater = (this.lowWater << 1) + 1;
  private int size = 0;

  public StringHashMap()
  {
    this((byte) 0);
  }

  private StringHashMap(byte flag)
  {
  }

  // Resizes the table once the size leaves the range between the low and high water marks
  private void rehash()
  {
    // Tables holding fewer than two entries are never resized.
    if (this.size < 2)
      return;
    if ((this.size > this.lowWater) && (this.size < this.highWater))
      return;
    int i = this.size * 3 / 2;
    this.lowWater = (this.size / 4);
    this.highWater = (this.size * 4 / 3);
    if (i < 1 << 2) {
      i = 1 << 2;
      this.lowWater = 1;
      this.highWater = ((this.lowWater << 1) + 1);
    }
    // With 3 entries: i = 4, low = 0, high = 4; since 4 <= 4 the new length is 4 * 4 / 3 = 5.
    int j = i <= this.highWater ? this.highWater * 4 / 3 : i;

    StringHashMapEntry[] oldTable = this.table;

    this.table = new StringHashMapEntry[j];

    if (oldTable != null) {
      for (int k = 0; k < oldTable.length; k++) {
        if (oldTable[k] != null) {
          StringHashMapEntry entry = oldTable[k];
          do {
            StringHashMapEntry nextEntry = entry.next;

            // Reinserting through putEntry recomputes each bucket for the new length and allocates
            // fresh entries.
            putEntry(entry.key, entry.value);

            entry = nextEntry;
          }
          while (entry != null);
        }
      }
    }
  }

  private String putEntry(String key, String value)
  {
    int i = key.hashCode();
    // Masking the sign bit keeps the index non-negative even for negative hashes.
    int j = (i & 0x7FFFFFFF) % this.table.length;

    StringHashMapEntry entry = this.table[j];

    for (; 
      entry != null; entry = entry.next)
    {
      // The cached hash is compared first, so equals runs only on likely matches.
      if ((entry.hash != i) || (!key.equals(entry.key))) {
        continue;
      }
      String previous = entry.value;

      entry.value = value;

      return previous;
    }

    this.modCount++;
    // New entries go at the head of their chain.
    this.table[j] = (entry = new StringHashMapEntry(this, i, key, value, this.table[j]));

    return null;
  }

  public final String get(String key)
  {
    try
    {
      int i = key.hashCode();
      int j = (i & 0x7FFFFFFF) % this.table.length;
      for (StringHashMapEntry entry = this.table[j]; 
        entry != null; entry = entry.next)
        if ((entry.hash == i) && (key.equals(entry.key)))
          return entry.value;
    }
    catch (Throwable t) {
    }
    return null;
  }

  public final String put(String key, String value) {
    // Resizing before the insert means the check uses the count without the new key.
    if (this.size >= this.highWater)
      rehash();
    int count = this.modCount;
    String previous = putEntry(key, value);
    if (this.modCount != count) {
      this.size += 1;
    }
    return previous;
  }

  public final String remove(String key)
  {
    int i = key.hashCode();
    int j = (i & 0x7FFFFFFF) % this.table.length;

    StringHashMapEntry entry = this.table[j];
    StringHashMapEntry previousEntry = null;
    String removedValue = null;

    while (entry != null)
    {
      if ((entry.hash == i) && (key.equals(entry.key))) {
        if (previousEntry != null)
          previousEntry.next = entry.next;
        else {
          this.table[j] = entry.next;
        }
        this.size -= 1;

        removedValue = entry.value;
        // The unlinked entry's fields are cleared after its value has been taken.
        entry.key = null; 
        entry.value = null;
        entry.next = null;
        break;
      }

      StringHashMapEntry nextEntry = entry.next;

      previousEntry = entry;
      entry = nextEntry;
    }

    if ((removedValue != null) && (this.size <= this.lowWater))
      rehash();
    return removedValue;
  }
}
