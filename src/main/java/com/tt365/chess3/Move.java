package com.tt365.chess3;

/**
 * One move on the 9 x 10 board: the piece, its start square, the piece standing on the target
 * square before the move (0 if none) and the target square.
 */
public final class Move {
	public byte piece;
	public byte fromX;
	public byte fromY;
	public byte captured;
	public byte toX;
	public byte toY;

	public Move(byte piece, byte fromX, byte fromY, byte captured, byte toX, byte toY) {
		this.piece = piece;
		this.fromX = fromX;
		this.fromY = fromY;
		this.captured = captured;
		this.toX = toX;
		this.toY = toY;
	}
}
