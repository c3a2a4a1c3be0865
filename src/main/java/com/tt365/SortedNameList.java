/*
 * Keeps a capacity-padded array of user names, names[0] to names[count - 1], that can be sorted by
 * fields of the Book each name maps to in cache. reload rebuilds the array from the cache keys and
 * sorts when sortMode is above 0; add and remove edit it in place unless dirty forces a reload.
 * reload points commands at the same array as names, so a row's command is its name.
 */
package com.tt365;

import com.tt365.util.StringHashtable;

import java.util.Enumeration;

// 名称列表，按 cache 中对应的用户信息排序
// sortMode 选择比较的字段，isDescending 选择排序方向
public final class SortedNameList
{

	private int indexes[] = new int[0];
	public StringHashtable cache = null;
	public String names[] = null;
	public int count = 0;
	public int sortMode = -1;
	public boolean isDescending = false;
	// 为 true 时，下次增删会重新加载整个列表
	public boolean dirty = true;
	// A row's command is its user's name (the same array as names); a tap on a row hands it to
	// handler, the lobby the list stands in.
	public String commands[] = null;
	public BoardView handler = null;

	/**
	 * A null Book sorts before any other; mode 5 always answers -1, mode 11 puts "PC" platforms
	 * after the rest, and an unknown mode treats all as equal.
	 */
	private int compare(Book first, Book second)
	{
		int result = 0;
		if (first != null || second != null)
		{
			if (first == null)
				result = -1;
			else if (second == null)
				result = 1;
			else
			{
				switch (sortMode)
				{
				case 0:
					if (first.index > second.index)
						result = 1;
					else if (first.index != second.index)
						result = -1;
					break;
				case 1:
					if (first.status > second.status)
						result = 1;
					else if (first.status != second.status)
						result = -1;
					break;
				case 2:
					result = first.title.compareTo(second.title);
					break;
				case 3:
					if (first.level > second.level)
						result = 1;
					else if (first.level != second.level)
						result = -1;
					break;
				case 4:
					result = first.note.compareTo(second.note);
					break;
				case 5:
					result = -1;
					break;
				case 6:
					result = first.platform.compareTo(second.platform);
					break;
				case 7:
					if (first.score > second.score)
						result = 1;
					else if (first.score != second.score)
						result = -1;
					break;
				case 8:
					if (first.wins > second.wins)
						result = 1;
					else if (first.wins != second.wins)
						result = -1;
					break;
				case 9:
					if (first.losses > second.losses)
						result = 1;
					else if (first.losses != second.losses)
						result = -1;
					break;
				case 10:
					if (first.draws > second.draws)
						result = 1;
					else if (first.draws != second.draws)
						result = -1;
					break;
				case 11:
					// "PC" 排在其它值之后
					if (first.platform.equals("PC"))
					{
						if (!second.platform.equals("PC"))
							result = 1;
					} else if (second.platform.equals("PC"))
						result = -1;
					break;
				case 12:
					if (first.rank > second.rank)
						result = 1;
					else if (first.rank != second.rank)
						result = -1;
					break;
				default:
					break;
				}
			}
		}
		return result;
	}

	private void quickSort(int i, int j)
	{
		if (i < j)
		{
			// The pivot name is lifted out, names from each end fill the hole in turn, and the
			// pivot is put back at index l before both sides recurse.
			String refBody = names[i];
			Book refToSort = getInfo(refBody);
			int k = j;
			int l = i;
			while (l < k)
			{
				if (!isDescending)
				{
					while (l < k && compare(getInfo(names[k]), refToSort) >= 0)
						k--;
					names[l] = names[k];
					while (l < k && compare(getInfo(names[l]), refToSort) <= 0)
						l++;
					names[k] = names[l];
				} else
				{
					while (l < k && compare(getInfo(names[k]), refToSort) <= 0)
						k--;
					names[l] = names[k];
					while (l < k && compare(getInfo(names[l]), refToSort) >= 0)
						l++;
					names[k] = names[l];
				}
			}
			names[l] = refBody;
			quickSort(i, l - 1);
			quickSort(l + 1, j);
		}
	}

	private Book getInfo(String name)
	{
		synchronized (cache)
		{
			return (Book) cache.get(name);
		}
	}

	// 清空列表和缓存
	public final void clear()
	{
		// count goes to 0 and the cache is emptied but dirty stays false; the next add then finds
		// count >= cache.size() and reloads.
		count = 0;
		if (cache == null)
			return;
		try
		{
			cache.clear();
		} catch (Throwable th)
		{
		}

	}

	public final boolean contains(String name)
	{
		if (name == null)
			return false;
		synchronized (this)
		{
			for (int i = 0; i < count; i++)
				if (names[i] != null && names[i].equals(name))
					return true;

			return false;
		}
	}

	public final void reload()
	{
		try
		{
			if (cache == null)
				return;
			dirty = false;
			int listSize = cache.size();
			// Capacity is at least 100, otherwise 1.5 times the cache size, e.g. 40 entries give
			// 100 and 200 give 300.
			if (listSize < 100)
				listSize = 100;
			else
				listSize += listSize / 2;
			synchronized (this)
			{
				this.names = new String[listSize];
				commands = names;
				for (int i = 0; i < this.names.length; i++)
					names[i] = null;

				count = 0;
				for (Enumeration e = cache.keys(); e.hasMoreElements();)
				{
					names[count] = (String) e.nextElement();
					// A null key does not advance count, so the next key overwrites its slot.
					if (names[count] != null)
						count++;
				}

				// Mode 0 and the initial -1 leave names in the cache's key order.
				if (sortMode > 0)
					sort();
			}
		} catch (Throwable th)
		{
			th.printStackTrace();
		}
	}

	public final void add(String name)
	{
		if (name == null)
			return;
		if (dirty)
		{
			reload();
			return;
		}
		int allowedCount = cache.size();
		boolean reload = false;
		synchronized (this)
		{
			// A full list is rebuilt from the cache keys instead, so name then appears only if its
			// Book is already cached.
			if (count >= allowedCount || count >= names.length)
				reload = true;
		}
		if (reload)
		{
			reload();
			return;
		}
		synchronized (this)
		{
			boolean hadUserName = false;
			int activeUserIndex = -1;
			for (int i = 0; i < count; i++)
			{
				// A null slot below count is reused before appending; the new name is not sorted
				// into place.
				if (names[i] == null)
					activeUserIndex = i;
				else if (names[i].equals(name))
				{
					hadUserName = true;
					break;
				}
			}

			if (hadUserName)
				return;
			if (activeUserIndex != -1)
			{
				names[activeUserIndex] = name;
				return;
			}
			names[count] = name;
			count++;
		}
	}

	public final void sort()
	{
		quickSort(0, count - 1);
	}

	public final void remove(String name)
	{
		if (name == null)
			return;
		if (dirty)
		{
			reload();
			return;
		}
		synchronized (this)
		{
			int theIndex = -1;
			// Finds the last match; for count 4 and a match at index 1, names[2..3] shift down to
			// [1..2], names[3] becomes null and count drops to 3.
			for (int i = 0; i < count; i++)
				if (names[i] != null && names[i].equals(name))
					theIndex = i;

			if (theIndex == -1)
				return;
			if (theIndex == count - 1)
			{
				names[theIndex] = null;
				count--;
			} else
			if (theIndex == 0)
			{
				System.arraycopy(names, 1, names, 0, count - 1);
				names[count - 1] = null;
				count--;
			} else
			{
				System.arraycopy(names, 0, names, 0, theIndex);
				System.arraycopy(names, theIndex + 1, names, theIndex, (count - 1) - theIndex);
				names[count - 1] = null;
				count--;
			}
			try
			{
				// Removing a name also drops its Book from the cache.
				cache.remove(name);
			} catch (Throwable th)
			{
			}
		}
	}
}
