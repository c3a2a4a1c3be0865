/*
 * Wraps a board grid with kind, index and marked fields; comparison and copying act only on the
 * grid.
 */
package com.tt365.game;

public final class BoardPosition {
	public BoardGrid grid = new BoardGrid();
	public byte kind = 0;
	public byte index = -1;
	public boolean marked = false;

	public final void setCell(int column, int row, int value) {
		this.grid.setCell(column, row, value);
	}

	/**
	 * Checks markers, then states, then cells, returning false at the first difference; the
	 * counter, kind, index and marked fields are not compared.
	 */
	public final boolean sameAs(BoardPosition other) {
		boolean result = true;
		BoardGrid mine = this.grid;
		BoardGrid theirs = other.grid;
		int equal;
		if(mine.markers[0] != theirs.markers[0]) {
			equal = 0;
		}
		else if(mine.markers[1] == theirs.markers[1]) {
			for(int i = 0; i < 2; i++) {
				for(int j = 0; j < 2; j++) {
					if(mine.states[i][j] != theirs.states[i][j]) {
						equal = 0;
						return equal == 0 ? false : result;
					}
				}
			}
			for(int column = 0; column < 9; column++) {
				for(int row = 0; row < 10; row++) {
					if(mine.cells[column][row] != theirs.cells[column][row]) {
						equal = 0;
						return equal == 0 ? false : result;
					}
				}
			}
			equal = 1;
		}
		else {
			equal = 0;
		}
		return equal == 0 ? false : result;
	}

	/**
	 * Only grid contents are copied; kind, index and marked keep their values.
	 */
	public final void copyFrom(BoardPosition other) {
		this.grid.copyFrom(other.grid);
	}
}
