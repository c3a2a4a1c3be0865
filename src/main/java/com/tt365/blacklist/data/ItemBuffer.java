package com.tt365.blacklist.data;

import com.tt365.util.Frame;

/**
 * 面板/条目 的 缓冲尺寸
 */
public final class ItemBuffer {

	/** 缓冲尺寸 */
	public Frame items = new Frame();

}
