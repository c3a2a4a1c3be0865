package com.tt365.util;

/**
 * Chain node; hash caches key.hashCode() so lookups compare it before calling equals.
 */
final class HashEntry2
{
  final StringHashMap owner;

  int hash;

  String key;

  String value;

  HashEntry2 next;

  HashEntry2(StringHashMap owner, int hash, String key, String value, HashEntry2 next)
  {
    this.owner = owner;
    this.hash = hash;
    this.key = key;
    this.value = value;
    this.next = next;
  }
}
