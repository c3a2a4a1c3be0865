/*
 * Saved item: a type byte and its raw data bytes.
 */
package com.tt365.chess3;

/** 存档对象：类型字节及其数据。 */
public final class SavedBoard {
	public byte kind = 0;
	public byte[] data = null;
}
