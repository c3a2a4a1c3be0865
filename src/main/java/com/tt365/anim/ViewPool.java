/*
 * Pieces live in an array that doubles when full (4, 8, 16); only indices below size hold pieces,
 * so callers of get keep index below size.
 */
package com.tt365.anim;

/**
 * A growing list of pooled pieces, reused by index.
 */
public final class ViewPool {
	public Piece[] items = new Piece[4];
	public int size = 0;

	public static Piece get(ViewPool pool, int index) {
		return pool.items[index];
	}

	public static void add(ViewPool pool, Piece piece) {
		if (pool.size == pool.items.length) {
			Piece[] grown = new Piece[pool.size * 2];
			System.arraycopy(pool.items, 0, grown, 0, pool.size);
			pool.items = grown;
		}
		pool.items[pool.size++] = piece;
	}
}
