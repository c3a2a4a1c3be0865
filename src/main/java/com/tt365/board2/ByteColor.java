/*
 * Plain holder for one RGBA color, each channel a byte starting at zero.
 */
package com.tt365.board2;

public final class ByteColor{
	public byte red = 0;
	public byte green = 0;
	public byte blue = 0;
	public byte alpha = 0;
}
