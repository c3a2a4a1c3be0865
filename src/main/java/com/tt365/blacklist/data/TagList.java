/*
 * Array of tags whose first size entries are valid; get checks only the upper bound.
 */
package com.tt365.blacklist.data;

/**
 * 标签列表
 */
public final class TagList {

	public Tag[] tags = new Tag[1];
	
	public int size = 0;
	
	
	/** 按位置取标签 */
	public static Tag get(TagList instance, int i) {
		if (i >= instance.size)
			throw new ArrayIndexOutOfBoundsException("i=" + i + " size=" + instance.size);
		return instance.tags[i];
	}


	
}
