package com.tt365.game;

/**
 * Six independent signed bytes, each -128..127.
 */
public final class ByteBlock {
	public byte	first;
	public byte	second;
	public byte	third;
	public byte	fourth;
	public byte	fifth;
	public byte	sixth;
}
