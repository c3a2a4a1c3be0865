/*
 * Holds an 8×8 grid of byte piece codes, with every access locked on the board. get reads any
 * coordinate outside 0..7 as 0 (empty), so callers can probe neighbours freely.
 */
package com.tt365.board;

/**
 * 棋盘：处理棋盘状态信息
 */
public final class Board {
	public byte[][] board;// 棋盘

	/**
	 * 构造方法: Board.
	 */
	public Board() {
		int wmax = 8;
		int hmax = 8;
		board = new byte[wmax][hmax];
	}

	// ==================================一般函数
	/**
	 * 功能： 获取指定点的棋子类型，越界时返回0
	 */
	public final synchronized int get(int x, int y) {
		if (x < 0 || y < 0 || x > 7 || y > 7) {
			return 0;
		}

		return board[x][y];
	}

	/**
	 * 功能： 设置指定点的棋子
	 */
	public final synchronized void set(int x, int y, int s) {
		// Expects x and y in 0..7, or the array access throws; s is cast to byte, so values
		// outside -128..127 wrap.
		board[x][y] = (byte) s;
	}

	/**
	 * 功能： 复制源棋盘
	 */
	public final synchronized void copyFrom(Board src) {
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				board[x][y] = src.board[x][y];
			}
		}
	}

}
