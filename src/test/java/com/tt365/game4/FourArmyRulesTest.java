/*
 * Tests the four-seat army chess GameState through its own entry points: onMessage for room
 * frames, canMove for whether a move is legal, and put and at for the board. Each test starts from
 * a fresh GameState made after Start.launch. The helpers turn a seat's own (x, y) into a global
 * cell and store a piece as its rank plus 15 times the seat. The first test loads a layout frame,
 * then clears the board to check railway, engineer, camp, mine and headquarters rules. The second
 * places pieces and sends move frames to check fights, flag capture, a seat dropping out and the
 * end of the game.
 */
package com.tt365.game4;

import static org.junit.Assert.*;

import com.tt365.DisplayShadow;
import com.tt365.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Four-country army chess as its table plays the room's messages: layouts, railway moves, fights, the flag, the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class FourArmyRulesTest {
	GameState g;

	@Before
	public void table() throws Exception {
		Start.launch();
		// A new state for each test, so no board, flags or level carry over from an earlier test.
		g = new GameState((short) -1, false);
	}

	static int at(int s, int x, int y) {
		// The result is a global cell of the 17-by-17 board, the same kind of index as the literal
		// 6 * 17 + 8 used below.
		return GameState.toGlobal(s, x, y);
	}

	void put(int s, int x, int y, int rank) {
		// Owner and rank share one value. Seat 1's flag (rank 1) is 1 + 15 = 16, and seat 2's
		// engineer (rank 4) is 4 + 30 = 34, as the assertions expect.
		g.put(at(s, x, y), rank + 15 * s);
	}

	/** A move (78): table, seat, from, to, result (2: judged by the ranks). */
	void move(int seat, int from, int to) {
		// Frame bytes: table 0 0, seat, from as a big-endian short, to as a big-endian short, then
		// result 2. For example, cell 300 is sent as 1, 44.
		g.onMessage((byte) 78, new byte[] { 0, 0, (byte) seat, (byte) (from >> 8), (byte) from, (byte) (to >> 8), (byte) to, 2 }, false);
	}

	@Test
	public void layoutAndMoves() {
		// Three header bytes plus six rows of five cells gives 33.
		byte[] msg = new byte[33];
		for (int y = 0; y < 6; y++)
			System.arraycopy(GameState.DEFAULT_LAYOUT[y], 0, msg, 3 + 5 * y, 5);
		// The layout belongs to seat 1, so its flag reads back as 1 + 15.
		msg[2] = 1;
		g.onMessage((byte) 80, msg, false);
		assertEquals("the flag in a headquarters", 1 + 15, g.at(at(1, 1, 5)));
		assertTrue(GameState.legalLayout(g.boardTiles[1]));
		// Moving a rank-6 piece into the flag's headquarters and a rank-1 value to (0, 0) takes
		// the flag out of its headquarters, so the layout must fail.
		g.boardTiles[1][1][5] = 6;
		g.boardTiles[1][0][0] = 1;
		assertFalse(GameState.legalLayout(g.boardTiles[1]));

		// An empty board, so only the pieces placed below can block or be attacked.
		g.board = new byte[17][17];
		int from = at(0, 0, 0);
		put(0, 0, 0, 6);
		assertTrue("along the ring round the corner", g.canMove(from, at(3, 2, 0)));
		assertTrue("straight through the centre", g.canMove(from, at(2, 4, 0)));
		assertFalse("no turn on the railway", g.canMove(from, at(3, 0, 4)));
		assertFalse("no jump off the lines", g.canMove(from, at(0, 2, 3)));
		// A seat-2 rank-9 piece (9 + 30) on the straight path to cell 6 * 17 + 6.
		g.put(6 * 17 + 8, 9 + 30);
		assertFalse("no run through a piece", g.canMove(from, 6 * 17 + 6));
		put(0, 0, 0, 4);
		assertTrue("an engineer turns", g.canMove(from, at(3, 0, 4)));
		assertTrue("and goes round", g.canMove(from, 6 * 17 + 6));
		put(2, 4, 0, 9);
		assertFalse("a partner is not attacked", g.canMove(from, at(2, 4, 0)));
		put(3, 2, 0, 9);
		assertTrue("an enemy is", g.canMove(from, at(3, 2, 0)));
		g.put(at(3, 1, 0), 9);
		// Raw value 9 with no seat offset is a seat-0 rank-9 piece.
		assertTrue("a step into a camp", g.canMove(at(3, 1, 0), at(3, 1, 1)));
		put(3, 1, 1, 5);
		assertFalse("nothing is attacked in a camp", g.canMove(at(3, 1, 0), at(3, 1, 1)));
		put(0, 2, 4, 2);
		put(0, 1, 5, 8);
		assertFalse("a mine stays", g.canMove(at(0, 2, 4), at(0, 2, 3)));
		assertFalse("a piece in a headquarters stays", g.canMove(at(0, 1, 5), at(0, 0, 5)));
	}

	@Test
	public void fightsFlagAndEnd() {
		g.board = new byte[17][17];
		for (int s = 0; s < 4; s++) {
			put(s, 1, 5, 1);
			// The rank-1 flags at (1, 5) keep every seat in the game until one of them is taken.
			put(s, 0, 3, 6); // each seat keeps a piece that can move
		}
		put(0, 4, 0, 9);
		put(1, 0, 0, 9);
		move(0, at(0, 4, 0), at(1, 0, 0));
		// OR of the two cells is zero only when both cells are empty.
		assertEquals("equal ranks both go", 0, g.at(at(0, 4, 0)) | g.at(at(1, 0, 0)));
		put(0, 4, 0, 10);
		put(1, 0, 0, 7);
		move(1, at(1, 0, 0), at(0, 4, 0));
		assertEquals("the higher rank stays", 10, g.at(at(0, 4, 0)));
		assertEquals(0, g.at(at(1, 0, 0)));
		put(1, 4, 4, 2);
		move(0, at(0, 4, 0), at(1, 4, 4));
		assertEquals("a mine stops all but engineers", 2 + 15, g.at(at(1, 4, 4)));
		assertEquals(0, g.at(at(0, 4, 0)));
		put(2, 0, 0, 4);
		move(2, at(2, 0, 0), at(1, 4, 4));
		assertEquals("an engineer clears a mine", 4 + 30, g.at(at(1, 4, 4)));
		put(3, 0, 0, 3);
		move(3, at(3, 0, 0), at(1, 4, 4));
		assertEquals("a bomb takes both", 0, g.at(at(1, 4, 4)));
		put(0, 4, 0, 8);
		move(0, at(0, 4, 0), at(1, 1, 5));
		// Taking seat 1's flag sets flags[1] and also clears its other pieces, such as the one at
		// (1, 0, 3).
		assertTrue("seat 1 lost its flag and is out", g.flags[1]);
		assertEquals(0, g.at(at(1, 0, 3)));
		assertEquals(0, g.saveLevel);
		put(2, 4, 0, 5);
		move(2, at(2, 4, 0), at(3, 1, 5));
		assertTrue(g.flags[3]);
		// Once seat 3 is out too, only seats 0 and 2 are left, and they are partners, so the level
		// becomes 1 and the room state 3.
		assertEquals("seats 0 and 2 win", 1, g.saveLevel);
		assertEquals(3, g.roomState);
	}
}
