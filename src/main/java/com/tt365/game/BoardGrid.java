/*
 * Holds a 9 by 10 byte cell grid indexed [column][row], a 2 by 2 state table, two marker bytes and
 * a counter, with synchronized get, set and copy methods.
 */
package com.tt365.game;

import java.lang.reflect.Array;

public final class BoardGrid {
	public byte[][] cells;
	public byte[][] states;
	public byte[] markers;
	public int counter;

	public BoardGrid() {
		int[] cellSize = {9, 10};
		this.cells = (byte[][])Array.newInstance(byte.class, cellSize);
		int[] stateSize = {2, 2};
		this.states = (byte[][])Array.newInstance(byte.class, stateSize);
		this.markers = new byte[2];
		this.counter = 0;
	}

	public final synchronized byte getCell(int column, int row) {
		return this.cells[column][row];
	}

	/**
	 * The value is cast to byte, so values outside -128 to 127 wrap, e.g. 200 is stored as -56.
	 */
	public final synchronized void setCell(int column, int row, int value) {
		this.cells[column][row] = (byte)value;
	}

	/**
	 * Copies element by element so both grids keep their own arrays; only this grid's lock is
	 * held.
	 */
	public final synchronized void copyFrom(BoardGrid other) {
		int n = 0;
		for(int column = 0; column < 9; column++) {
			for(int row = 0; row < 10; row++) {
				this.cells[column][row] = other.cells[column][row];
			}
		}
		for(int i = 0; i < 2; i++) {
			for(int j = 0; j < 2; j++) {
				this.states[i][j] = other.states[i][j];
			}
		}
		for(; n < 2; n++) {
			this.markers[n] = other.markers[n];
		}
		this.counter = other.counter;
	}
}
