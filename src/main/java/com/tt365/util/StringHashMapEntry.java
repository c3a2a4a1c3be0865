/*
 * Holds one chain node of StringHashMap: the cached key hash, the key, the value, the next node
 * and the owning map.
 */
package com.tt365.util;

final class StringHashMapEntry
{
  final StringHashMap owner;

  int hash;

  String key;

  String value;

  StringHashMapEntry next;

  StringHashMapEntry(StringHashMap owner, int hash, String key, String value, StringHashMapEntry next)
  {
    this.owner = owner;
    this.hash = hash;
    this.key = key;
    this.value = value;
    this.next = next;
  }
}
