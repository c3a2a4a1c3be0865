/*
 * Holds rows as String arrays and sorts them indirectly: sortOrder fills order with row indexes
 * and rearranges those, leaving rows in insertion order, comparing rows at sortColumn as text,
 * integer or float according to columnTypes.
 */
package com.tt365;

import java.util.ArrayList;

// 表格类
// 两个数据列表，一行存储为String[]的数组。
// 第一个列表存放数据，第二个用来存放索引，以便数据排序。
public final class RowTable
{

	// 当前列表
	public ArrayList rows = new ArrayList();
	// 行的排序索引
	public int order[] = new int[0];
	// 各列类型，可能是
	// 0字符
	// 1整数
	// 2单精浮点数
	public byte columnTypes[] = new byte[0];
	// 排序列
	public int sortColumn = 0;
	public boolean descending = false;

	/**
	 * Partitions by leaving a hole: the pivot index k is lifted out, entries from the right and
	 * left fill the hole in turn, and k drops into the final hole at i1 before both sides recurse;
	 * descending flips each comparison.
	 */
	private void quickSort(int i, int j)
	{
		if (i < j)
		{
			int k = order[i];
			String refToSort[] = getRow(k);
			int l = j;
			int i1 = i;
			while (i1 < l)
			{
				if (!descending)
				{
					while (i1 < l && compareRows(getRow(order[l]), refToSort) >= 0)
						l--;
					order[i1] = order[l];
					while (i1 < l && compareRows(getRow(order[i1]), refToSort) <= 0)
						i1++;
					order[l] = order[i1];
				} else
				{
					while (i1 < l && compareRows(getRow(order[l]), refToSort) <= 0)
						l--;
					order[i1] = order[l];
					while (i1 < l && compareRows(getRow(order[i1]), refToSort) >= 0)
						i1++;
					order[l] = order[i1];
				}
			}
			order[i1] = k;
			quickSort(i, i1 - 1);
			quickSort(i1 + 1, j);
		}
	}

	private String[] getRow(int index)
	{
		synchronized (rows)
		{
			return (String[]) rows.get(index);
		}
	}

	//返回列表中的数据行数
	public final int size()
	{
		synchronized (this)
		{
			return rows.size();
		}
	}

	//按排序列比较两行
	private int compareRows(String row1[], String row2[])
	{
		// Null rows sort before any row; an unknown column type makes rows equal, and a cell that
		// fails to parse throws a NumberFormatException out of sortOrder.
		if (row1 == null && row2 == null)
			return 0;
		if (row1 == null)
			return -1;
		if (row2 == null)
			return 1;
		// columnTypes must have an entry at sortColumn.
		if (columnTypes[sortColumn] == 0)
			return row1[sortColumn].compareTo(row2[sortColumn]);
		if (columnTypes[sortColumn] == 1)
		{
			int number1 = Integer.parseInt(row1[sortColumn]);
			int number2 = Integer.parseInt(row2[sortColumn]);
			if (number1 > number2)
				return 1;
			return number1 != number2 ? -1 : 0;
		}
		if (columnTypes[sortColumn] == 2)
		{
			float number1 = Float.parseFloat(row1[sortColumn]);
			float number2 = Float.parseFloat(row2[sortColumn]);
			if (number1 > number2)
				return 1;
			return number1 != number2 ? -1 : 0;
		} else
		{
			return 0;
		}
	}

	//添加一行数据到列表
	public final void addRow(String data[])
	{
		if (data == null)
			return;
		synchronized (this)
		{
			rows.add(data);
		}
	}

	//删除第二列等于 name 的第一行
	public final boolean removeRow(String name, int first)
	{
		if (name == null)
			return false;
		try
		{
			synchronized (this)
			{
				for (int row = 0; row < rows.size(); row++)
				{
					String currentRow[] = (String[]) rows.get(row);
					// Only rows with at least two cells can match, and only the first match is
					// removed.
					if (currentRow != null && 1 <= currentRow.length - 1 && currentRow[1] != null && currentRow[1].equals(name))
					{
						rows.remove(row);
						return true;
					}
				}
			}
			return false;
		} catch (Throwable th)
		{
			return false;
		}
	}

	//重置order数组至基础顺序 - 生成从0到size-1的索引数组
	public final void resetOrder()
	{
		synchronized (this)
		{
			if (rows == null || rows.size() <= 0)
			{
				order = new int[0];
				return;
			}
			order = new int[rows.size()];
			for (int row = 0; row < order.length; row++)
				order[row] = row;

		}
	}

	// 排序，根据指定列更新order数组的排序顺序 
	public final void sortOrder()
	{

		synchronized (this)
		{
			if (rows == null || rows.size() <= 0)
			{
				order = new int[0];
				return;
			}
			order = new int[rows.size()];
			for (int i = 0; i < order.length; i++)
				order[i] = i;

			// Rebuilds the identity order before sorting, so the result does not rely on the
			// previous order.
			quickSort(0, order.length - 1);
		}

	}
}
