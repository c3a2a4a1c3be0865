/*
 * Mutable holder for a rectangle, a flag byte and an index.
 */
package com.tt365.util;

/**
 * 布局信息
 */
public final class Layout {

	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;

	/**
	 * 状态
	 */
	public byte flags = 0;

	public int index = 0;
	
}
