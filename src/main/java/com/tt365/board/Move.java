package com.tt365.board;

/**
 * One chess move as ChessGame2 checks and plays it: piece kind 1..6 (rook, knight, bishop, queen,
 * king, pawn), colour 0 (white) or 1, the promotion piece (the piece itself when none), and the
 * squares by row and column 0..7.
 */
public final class Move {
	public int piece;
	public int color;
	public int promotion;
	public int fromRow;
	public int fromCol;
	public int toRow;
	public int toCol;
}
