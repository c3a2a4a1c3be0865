/*
 * Feeds GameFrame move payloads of the kind a table receives, then checks its board cells, turn,
 * result and end flag. The move helper counts a move as accepted only when it lengthens the
 * history.
 */
package com.tt365.board2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chinese checkers as its table plays the moves it receives: steps, chained jumps, the win. */
@RunWith(RobolectricTestRunner.class)
public class CheckersRulesTest {
	static int c(int q, int r) {
		return GameFrame.cellAt(q, r);
	}

	/** Move payload: table, side, path length, path. */
	static boolean move(GameFrame g, int side, int... path) {
		byte[] d = new byte[4 + path.length];
		d[2] = (byte) side;
		d[3] = (byte) path.length;
		for (int i = 0; i < path.length; i++)
			d[4 + i] = (byte) path[i];
		// A refused move leaves the history unchanged, so growth in its size is the sign that the
		// move was accepted.
		int moves = g.history.size();
		g.applyMove((byte) 79, d, false);
		return g.history.size() > moves;
	}

	@Test
	public void stepsAndJumps() {
		GameFrame g = new GameFrame((short) -1, true);
		g.newBoard((byte) 0);
		assertFalse("two holes at once", move(g, 0, c(-1, 5), c(-1, 3)));
		assertTrue("a step", move(g, 0, c(-1, 5), c(-1, 4)));
		assertEquals(0, g.cells[c(-1, 5)]);
		assertEquals(1, g.cells[c(-1, 4)]);
		assertEquals(1, g.turn);
		assertFalse("not the other side's piece", move(g, 1, c(-1, 4), c(-1, 3)));
		// An empty 121-cell board, so only the pieces placed below can be jumped over.
		g.cells = new byte[121];
		g.cells[c(0, 0)] = 1;
		g.cells[c(1, 0)] = 2;
		g.cells[c(2, -1)] = 1;
		g.cells[c(0, 1)] = 1;
		g.cells[c(0, 2)] = 1;
		assertFalse("over two pieces", move(g, 0, c(0, 0), c(0, 3)));
		// Jumps over c(1,0) to land on c(2,0), then over c(2,-1) to land on c(2,-2).
		assertTrue("chained jumps", move(g, 0, c(0, 0), c(2, 0), c(2, -2)));
		assertEquals(1, g.cells[c(2, -2)]);
		assertEquals(-1, g.result);
	}

	@Test
	public void allTenInTheFarCornerWin() {
		GameFrame g = new GameFrame((short) -1, true);
		g.newBoard((byte) 0);
		g.cells = new byte[121];
		for (int i = 0; i < 121; i++)
			if (GameFrame.inCorner(i, 1))
				g.cells[i] = 1;
		// The far corner is full except for one hole, with the last piece one step outside it, so
		// filling the hole should win for side 0.
		g.cells[c(1, -5)] = 0;
		g.cells[c(1, -4)] = 1;
		assertFalse(g.hasWon(0));
		assertTrue(move(g, 0, c(1, -4), c(1, -5)));
		assertEquals(0, g.result);
		assertTrue(g.over);
	}
}
