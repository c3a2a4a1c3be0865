/*
 * Growable array of media items, managed through static methods that take the list. size counts
 * the live slots, and the array grows by two whenever it is full.
 */
package com.tt365.blacklist.data;

public final class MediaList {

	/**
	 * Slots from index size onward are not live; the capacity starts at one.
	 */
	private MediaItem[] items = new MediaItem[1];

	public int size = 0;

	/**
	 * find by index
	 */
	public static MediaItem get(MediaList instance, int i) {
		// Only the upper bound is checked; a negative index fails in the array access itself.
		if (i >= instance.size)
			throw new ArrayIndexOutOfBoundsException("i=" + i + " size="
					+ instance.size);
		return instance.items[i];
	}

	/**
	 * remove by path
	 */
	public static MediaItem removeByName(MediaList parent, String path) {
		if (parent == null || path == null)
			return null;
		for (int i = 0; i < parent.size; i++) {
			// Removes the first item whose path matches by shifting the tail left one slot. For
			// example, removing index 0 from size 3 moves items 1 and 2 down to 0 and 1.
			if (path.equals(parent.items[i].path)) {
				MediaItem result = parent.items[i];
				get(parent, i);
				System.arraycopy(parent.items, i + 1, parent.items, i,
						parent.size - i - 1);
				parent.size--;
				return result;
			}
		}
		return null;
	}

	/**
	 * add in back
	 */
	public static void add(MediaList parent, MediaItem item) {
		// Appends at index size, first growing the capacity by two when the array is full.
		if (parent.size >= parent.items.length) {
			MediaItem[] old = parent.items;
			parent.items = new MediaItem[parent.items.length + 2];
			System.arraycopy(old, 0, parent.items, 0, old.length);
		}
		parent.items[parent.size++] = item;
	}
	
	/**
	 * add in front
	 */
	public static void addFirst(MediaList parent, MediaItem item) {
		// Skips null inputs and any item whose path is already present, so this method never adds
		// a duplicate path. Otherwise it shifts every item right one slot and puts the new item at
		// index 0.
		if (parent == null || item == null) return;
		// find same
		boolean find = false;
		for (int i = 0; i < parent.size; i++) {
			if (item.path.equals(parent.items[i].path))
				find = true;
		}
		if (!find) {
			if (parent.size >= parent.items.length) {
				MediaItem[] old = parent.items;
				parent.items = new MediaItem[parent.items.length + 2];
				System.arraycopy(old, 0, parent.items, 0, old.length);
			}
			if (parent.size > 0) {
				System.arraycopy(parent.items, 0, parent.items, 1, parent.size);
			}
			parent.items[0] = item;
			parent.size++;
		}
	}
}
