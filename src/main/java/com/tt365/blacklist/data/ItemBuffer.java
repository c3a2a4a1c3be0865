package com.tt365.blacklist.data;

import com.tt365.util.Rect2;

/**
 * 面板/条目 的 缓冲尺寸
 */
public final class ItemBuffer {

	/** 缓冲尺寸 */
	public Rect2 items = new Rect2();

}
