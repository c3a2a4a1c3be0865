/*
 * Walks a StringHashtable's bucket array from the last slot to the first, following each chain,
 * and yields keys, values or the entries themselves depending on type.
 */
package com.tt365.util;

import java.util.Enumeration;

final class EntryEnumerator
  implements Enumeration
{
  final StringHashtable owner;
  HashEntry[] entries = null;

  int index = 0;
  HashEntry nextNode = null;
  HashEntry lastNode = null;

  private int expectedModCount;
  // 0 yields keys, 1 yields values, anything else yields the entries themselves
  int type;
  boolean finished;

  EntryEnumerator(StringHashtable table, int type, boolean flag, HashEntry[] entries)
  {
    this.owner = table;
    this.expectedModCount = table.modCount;
    this.type = type;
    this.finished = false;
    this.entries = entries;
    // Starts past the end because every step pre-decrements.
    this.index = entries.length;
  }

  /**
   * Only moves the cursor to the next chain head, so repeated calls before nextElement are
   * harmless.
   */
  @Override
  public final boolean hasMoreElements()
  {
    while (this.nextNode == null) {
      if (this.index <= 0) {
        break;
      }
      this.nextNode = this.entries[(--this.index)];
    }
    return this.nextNode != null;
  }

  @Override
  public final Object nextElement() {
    while ((this.nextNode == null) && (this.index > 0)) {
      this.nextNode = this.entries[(--this.index)];
    }
    Object result;
    if (this.nextNode != null) {
      HashEntry entry = this.nextNode;
      this.lastNode = entry;
      result = entry;
      this.nextNode = this.nextNode.next;
      if (this.type == 0)
        result = entry.key;
      else if (this.type == 1)
        result = entry.value;
    } else {
      result = null;
    }
    return result;
  }
}
