/*
 * One stored move: a code byte, raw label bytes, and parallel x and y arrays.
 */
package com.tt365.game2;

public final class MoveRecord {
	
	public byte code = 0;
	
	public byte[] label = null;
	
	public byte[] xs = null;
	public byte[] ys = null;
	
}
