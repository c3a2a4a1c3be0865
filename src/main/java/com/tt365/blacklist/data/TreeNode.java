/*
 * Resource list entry holding a title, child picture stores, buffered size, depth, timestamp and
 * index.
 */
package com.tt365.blacklist.data;

/**
 * 资源列表项
 */
public final class TreeNode {

	/** 标题 */
	public String title = "";

	/** 子项目 */
	public PictureStore[] children = new PictureStore[0];

	/** 缓冲尺寸 */
	public int width = 0;
	public int height = 0;

	public int depth = 0;

	/** 时间戳 */
	public long stamp = -1;

	public int index = -1;

}
