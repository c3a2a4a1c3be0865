/*
 * Growable array of DraftBlock entries: addItem appends, and getItem reads back by index, checked
 * against count.
 */
package com.tt365.blacklist.data;

public final class BlockList
{
	private DraftBlock[] items=new DraftBlock[1];

	public int count=0;

	public static void addItem(BlockList list,DraftBlock item)
	{
		if(list.count>=list.items.length)
		{
			// Grows by two slots when full, so capacity runs 1, 3, 5 as entries are added.
			DraftBlock[] newitems=new DraftBlock[list.items.length+2];
			System.arraycopy(list.items,0,newitems,0,list.items.length);
			list.items=newitems;
		}
		list.items[list.count++]=item;
	}

	public static DraftBlock getItem(BlockList list,int i)
	{
		if(i>=list.count)
		{
			throw new ArrayIndexOutOfBoundsException("i="+i+" size="+list.count);
		}
		return list.items[i];
	}
}
