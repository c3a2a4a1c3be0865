/*
 * Named tag carrying a one-byte type code.
 */
package com.tt365.blacklist.data;

public final class Tag {

	/** 标签名 */
	public String name = "";
	
	public byte type = 0;
	
}
