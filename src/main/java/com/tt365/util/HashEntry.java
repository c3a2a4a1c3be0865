package com.tt365.util;

/**
 * One entry of a StringHashtable bucket chain.
 */
final class HashEntry {
	int hash;
	String key;
	Object value;
	HashEntry next;

	HashEntry(int hash, String key, Object value, HashEntry next) {
		this.hash = hash;
		this.key = key;
		this.value = value;
		this.next = next;
	}

	/** Drops the references once the entry has left the table. */
	final void release() {
		key = null;
		value = null;
		next = null;
	}
}
