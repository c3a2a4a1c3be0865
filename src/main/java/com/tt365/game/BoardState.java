package com.tt365.game;

/**
 * All six flag bytes start at zero. The origin and state also start at zero.
 */
public final class BoardState {
	public ByteBlock	flags	= new ByteBlock();
	public int			originX	= 0;
	public int			originY	= 0;
	public byte			state	= 0;

	public BoardState() {
		flags.first = 0;
		flags.second = 0;
		flags.third = 0;
		flags.fourth = 0;
		flags.fifth = 0;
		flags.sixth = 0;
	}
}
