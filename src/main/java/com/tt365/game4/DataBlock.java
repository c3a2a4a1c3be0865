package com.tt365.game4;

/**
 * 动态数据块
 * 类型标识 + 数据内容
 */
public final class DataBlock {

	/** 类型标识 */
	public byte kind = 0;

	/** 数据内容 */
	public byte[] data = null;

}
